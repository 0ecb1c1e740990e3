package com.norravia.thd.bean;

/**
 * 设置设备参数所需数据格式
 */
public class DeviceArgJson {
    public String devNum;//设备编号
    public String devName;//设备名称
    /**
     * Thresholds and cycle are strings, so their units and format are up to the caller.
     */
    public String tempHight;//设备温度上限
    public String tempLower;//设备温度下限
    public String rhHight;//设备湿度上限
    public String rhLower;//设备湿度下限
    public String batteryLower;//电量提醒
    public String devSendCycle;//设备发送周期
}
