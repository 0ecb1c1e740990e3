package com.norravia.thd.http.info;

import java.util.List;

/**
 * One page of freezer cabinets, each with the current state of its devices.
 */
public class FreezeCabinetLisInfo {

    public List<ListBean> list;

    public static class ListBean {

        /**
         * A String here, unlike the int ids of the car and room lists.
         */
        public String id;
        public String name;
        public String number;
        public String imgUrl;
        public int state;
        public List<DevCurrentStatesBean> devCurrentStates;

        public static class DevCurrentStatesBean {

            public String devNum;
            public String imei;
            public String lastReportTime;
            public String currentTempdata;
            public String currentTempdata1;
            public String currentRhdata;
            public String currentRhdata1;
            public String currentBattery;
            public int isOverTemp;
            public int isOverRh;
        }
    }
}
