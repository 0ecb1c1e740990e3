package com.norravia.thd.http.info;

import java.util.List;

/**
 * One page of devices with their current state. Like DevListInfo, flags and readings are strings.
 */
public class DevStatusListInfo {

    public List<ListBean> list;

    public static class ListBean {

        public String devNum;
        public String devName;
        public String imei;
        public String lastReportTime;
        public String monitorState;
        public String currentTempdata;
        public String currentRhdata;
        public String isOverTemp;
        public String isOverRh;
    }
}
