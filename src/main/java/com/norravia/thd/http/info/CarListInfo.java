package com.norravia.thd.http.info;

import java.util.List;

/**
 * One page of cars, each with the current state of its devices.
 */
public class CarListInfo {

    public List<ListBean> list;

    public static class ListBean {

        public int id;
        public String name;
        public String number;
        public String devName;
        public int state;
        public List<DevCurrentStateListBean> devCurrentStateList;

        public static class DevCurrentStateListBean {

            public String devNum;
            public String imei;
            public String signalStrength;
            public String currentTempdata;
            public String currentRhdata;
            public int isOverTemp;
            public int isOverRh;
            public String lastReportTime;
            public String lastRhReportTime;
            /**
             * Set by the app only: whether the row is expanded.
             */
            public boolean isOpen;
        }
    }
}
