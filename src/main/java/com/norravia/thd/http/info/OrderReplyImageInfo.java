/*
 * Holds one receipt record linked to an orderNo: an id, the input time, the receipt name and the
 * receipt path.
 */
package com.norravia.thd.http.info;

public class OrderReplyImageInfo {

    public int id;
    public String orderNo;
    public String inputTime;
    public String receiptName;
    public String receiptPath;

}
