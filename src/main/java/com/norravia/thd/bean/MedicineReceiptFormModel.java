package com.norravia.thd.bean;

public class MedicineReceiptFormModel {
    public int orderId;//订单ID
    public String receiveName;//签收人
    public String receivePhone;//签收人电话
    public String receiveTime;//签收时间
    public String operUser;//操作人
    public int orderStatus;//订单状态
    /**
     * selfReceive is an int flag, not a boolean.
     */
    public int selfReceive;//是否本人签收
    public String receiptPath;//签收单
}
