/*
 * Holds one page of order rows together with paging fields. These include pageNum and pageSize,
 * the row range, the total and page count, the neighbouring pages, first and last page flags,
 * has-previous and has-next flags, and a list of page numbers for navigation. Each row is a
 * ListBean with order fields and its own list of device reading entries.
 */
package com.norravia.thd.http.info;

import java.util.List;

public class OrderListInfo {

    /**
     * Every paging int reads 0 and every paging boolean reads false when not set.
     */
    public int pageNum;
    public int pageSize;
    public int size;
    public int startRow;
    public int endRow;
    public int total;
    public int pages;
    public int prePage;
    public int nextPage;
    public boolean isFirstPage;
    public boolean isLastPage;
    public boolean hasPreviousPage;
    public boolean hasNextPage;
    public int navigatePages;
    public int navigateFirstPage;
    public int navigateLastPage;
    public List<ListBean> list;
    /**
     * navigatepageNums holds boxed Integer values, so unlike the int paging fields, its elements
     * can be null.
     */
    public List<Integer> navigatepageNums;

    public static class ListBean {

        public int id;
        public String orderNo;
        public int devOrderId;
        public String deliveryOrderNo;
        public int orderType;
        public int status;
        public int category;
        public int trackFlag;
        public String person;
        public String incubatorNo;
        public String plateNumber;
        public String beginTime;
        public String endTime;
        public String deliveryCompany;
        public String receiveCompany;
        public String forwardingUnit;
        public String consignee;
        public String personMobile;
        public String arrivalTemp;
        public String beginTimeStr;
        public String shipmentTemp;
        public String endTimeStr;
        public String tempLower;
        public String tempHight;
        public String inputTime;
        public String modifyTime;
        public String groupCode;
        public String remark;
        public String province;
        public int printTimes;
        public String statusName;
        public String categoryName;
        public String devNum;
        public String devNum2;
        public String devNum3;
        public String devNum4;
        /**
         * trackFlagName is an int here, like trackFlag, whereas OrderDescInfo holds both as
         * strings.
         */
        public int trackFlagName;
        public String orderTypeName;
        public List<DevTempDataListBean> devTempDataList;

        public static class DevTempDataListBean {

            public int devTempId;
            public String devNum;
            public String devTempDatetime;
            public String groupCode;
            /**
             * devTempData carries the reading as a string, under a different name from the temp
             * field that the other reading entries in this package use.
             */
            public String devTempData;
            public String tempLower;
            public String tempHight;
            public String rh;
            public String rhLower;
            public String rhHight;
            public String groupName;
            public String serverDatetime;


        }



    }
}
