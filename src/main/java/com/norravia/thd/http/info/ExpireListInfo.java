package com.norravia.thd.http.info;

import java.util.List;

/**
 * One page of devices whose service expires, with the end date.
 */
public class ExpireListInfo {

    public List<ListBean> list;

    public static class ListBean {

        public String devNum;
        public String devName;
        public String imei;
        public String endDate;
    }
}
