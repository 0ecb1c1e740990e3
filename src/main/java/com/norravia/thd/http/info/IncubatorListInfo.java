package com.norravia.thd.http.info;

import java.util.List;

/**
 * One page of incubators with their monitor's current readings. Flags and readings are strings.
 */
public class IncubatorListInfo {

    public List<ListBean> list;

    public static class ListBean {

        public String name;
        public String number;
        public String devNum;
        public String devName;
        public String imei;
        public String lastReportTime;
        public String currentTempdata;
        public String currentRhdata;
        public String tempHight;
        public String tempLower;
        public String rhHight;
        public String rhLower;
        /**
         * Empty or "0" means within range.
         */
        public String isOverTemp;
        public String isOverRh;
        public String monitorState;
        public int state;
    }
}
