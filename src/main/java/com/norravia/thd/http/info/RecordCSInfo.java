/*
 * Holds the current state of one device: its position as primitive doubles, the last temperature
 * and rh readings and their limits, over-limit and monitor flags as ints, battery and send
 * settings, group fields and signal fields.
 */
package com.norravia.thd.http.info;

public class RecordCSInfo {

    public String imei;
    public int monitorState;
    public double lat;
    public double lng;
    public String currentTempdata;
    public int isOverTemp;
    public int isOverRh;
    public String currentRhdata;
    public String tempHight;
    public String tempLower;
    public String rhHight;
    public String rhLower;
    public String currentBatteryTime;
    public String currentBattery;
    public String autosend;
    public String sendCycle;
    public String batteryLower;
    public String beginMonitorTime;
    public String devName;
    public String devNum;
    public String groupName;
    public String groupCode;
    public String lastReportTime;
    public String lastRhReportTime;
    public String username;
    public int signalLevel;
    public String signalStrength;
    /**
     * equipViewShowVo is created at construction, so a fresh instance carries the default titles,
     * units and flags.
     */
    public EquipViewShowVo equipViewShowVo=new EquipViewShowVo();
}
