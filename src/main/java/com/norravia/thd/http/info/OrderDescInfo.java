/*
 * Holds one order in detail. Many fields come as a raw value paired with a Name text, such as
 * status with statusName or category with categoryName, and the times come as beginTime alongside
 * beginTimeStr. Up to four device numbers, devNum through devNum4, sit next to two nested lists.
 * The first list holds per-device order entries, each with its own list of temperature and time
 * points; the second holds goods entries. Every top-level scalar field except id is a string.
 */
package com.norravia.thd.http.info;

import java.util.List;

public class OrderDescInfo {

    public int id;
    public String orderNo;
    public String deliveryOrderNo;
    public String orderType;
    public String orderTypeName;
    /**
     * At this level status and its peers are strings, but the nested DevOrderAndTempDataVoListBean
     * stores orderType, category and status as ints, so a value copied between the two needs
     * converting.
     */
    public String status;
    public String statusName;
    public String category;
    public String categoryName;
    public String trackFlag;
    public String trackFlagName;
    public String person;
    public String incubatorNo;
    public String plateNumber;
    public String beginTime;
    public String beginTimeStr;
    public String endTime;
    public String endTimeStr;
    public String deliveryCompany;
    public String receiveCompany;
    public String forwardingUnit;
    public String consignee;
    public String personMobile;
    public String arrivalTemp;
    public String shipmentTemp;
    public String tempLower;
    public String tempHight;
    public String inputTime;
    public String modifyTime;
    public String groupCode;
    public String remark;
    public String printTimes;
    public String devNum;
    /**
     * devNum2 to devNum4 are plain strings, and each is null unless filled.
     */
    public String devNum2;
    public String devNum3;
    public String devNum4;
    public String devOrderId;
    public List<DevOrderAndTempDataVoListBean> devOrderAndTempDataVoList;
    public List<GoodsListBean> tmsGoodsTList;
    public String province;

    public static class DevOrderAndTempDataVoListBean {

        public int id;
        public String orderNo;
        public String deliveryOrderNo;
        public String consignee;
        public int orderType;
        public int category;
        public String devNum;
        public String endTimeStr;
        public String beginTimeStr;
        public String devOrderId;
        public String groupCode;
        public int status;
        public String beginTime;
        public String endTime;
        public String deliveryCompany;
        public String receiveCompany;
        public String tempHight;
        public String tempLower;
        public String forwardingUnit;
        public String personMobile;
        public String arrivalTemp;
        public String shipmentTemp;
        public String incubatorNo;
        public String plateNumber;
        public String person;
        public String remark;
        public String devNum2;
        public String devNum3;
        public String devNum4;

        public String orderTypeName;

        public String categoryName;

        public String statusName;

        public List<DevDateAndTempVoListBean> devDateAndTempVoList;

        /**
         * Each point is a pair of temp and dateTime strings. It has the same shape as
         * PrintDataInfo.DevDateAndTempVoListBean but is a separate type.
         */
        public static class DevDateAndTempVoListBean{
            public String temp;
            public String dateTime;
        }
    }

    public static class GoodsListBean {

        public String goodsCode;
        public String goodsName;
        public String batchNo;
        public String goodsModel;
        /**
         * Apart from id, goodsNum is the only int in a goods entry; productDate and effectDate
         * stay as strings.
         */
        public int goodsNum;
        public String productArea;
        public String productCompanyName;
        public String productDate;
        public String effectDate;
        public String devgroupcode;
        public String inputTime;
        public String modifyTime;
        public String remark;
        public int id;
    }
}
