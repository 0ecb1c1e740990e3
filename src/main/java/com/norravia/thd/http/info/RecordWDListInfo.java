package com.norravia.thd.http.info;

import java.util.List;

/**
 * One page of temperature and humidity readings.
 */
public class RecordWDListInfo {

    public List<ListBean> list;

    public static class ListBean {

        /**
         * Set by the app to the name of the screen's device.
         */
        public String devName;
        public String devGroupName;
        /**
         * "yyyy-MM-dd HH:mm:ss".
         */
        public String devTempDateTime;
        public String temp;
        public String rh;
        public int isOverTemp;
        public int isOverRh;
        public EquipViewShowVo equipViewShowVo;
    }
}
