/*
 * Holds one order record with its status, people, times, temperature limits, vehicle and company
 * fields, followed by a list of per-device reading entries. In DevTempDataListBean the isOverTemp,
 * isOverRh and monitorState fields are strings, while the reading entries of other classes here
 * hold them as ints, so code shared across these types must convert them.
 */
package com.norravia.thd.http.info;

import java.util.List;

public class MedicineExpressOrderInfo {

    public int id;
    public String groupCode;
    public String orderNo;
    public int status;
    public String person;
    public String personMobile;
    public String endTime;
    public String beginTime;
    public String arrivalTemp;
    public String shipmentTemp;
    public String tempLower;
    public String tempHight;
    public String plateNumber;
    public String incubatorNo;
    public String deliveryCompany;
    public String receiveCompany;
    public String forwardingUnit;
    public String consignee;
    public String consigneePhone;
    public String inputTime;
    public String modifyTime;
    public int category;
    public String devNum;
    public String remark;
    public int printTimes;
    public List<DevTempDataListBean> devTempDataList;

    public static class DevTempDataListBean {

        public String devName;
        public String devNum;
        public String imei;
        public String devTempDateTime;
        public String rh;
        public String tempLower;
        public String tempHight;
        public String rhLower;
        public String rhHight;
        public String isOverTemp;
        public String isOverRh;
        /**
         * mutiProbeData is the only boolean in the entry; as a primitive it is false unless set.
         */
        public boolean mutiProbeData;
        public String devGroupName;
        public String monitorState;
        public String probeNum;
        public String temp;
    }
}
