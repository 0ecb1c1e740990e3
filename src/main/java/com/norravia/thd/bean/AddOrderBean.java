package com.norravia.thd.bean;

/**
 * Plain order fields with no checks. The dates are kept as strings, so their format is up to
 * whoever fills them.
 */
public class AddOrderBean {
    public int id;
    public String orderNo;        //物流单号
    public int orderType;         //订单类型
    public String receiveCompany; //收货单位
    public String receiveOrgCode; //收货单位编码
    public String consignee;      //收货人
    public String deliveryCompany;//发货单位
    public String deliveryOrgCode;//发货单位编码
    public String deliveryOrderNo;//发货单号
    public String forwardingAddress; //中转地址
    public String forwardingUnit;    //中转单位
    public String forwardingOrgCode; //中转单位机构编码
    public String receiveAddress; //收货地址
    public String person; //操作员
    public String groupCode;
    public String shipmentTemp; //发运温度
    public String beginTime;    //运输开始日期
    public String endTime; //预计到货日期
    public String personMobile; //收货人电话
    public String plateNumber; //车牌号
    public String incubatorNo; //冰箱ID
    public String devNum; //设备编号
    public String remark; //备注
}
