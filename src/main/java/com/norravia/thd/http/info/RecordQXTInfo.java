/*
 * Holds the temperature and rh bounds as strings, display settings and a flat list of reading
 * entries. Unlike CarQXInfo, listTemp here is a single list rather than a list of lists.
 */
package com.norravia.thd.http.info;

import java.util.List;

public class RecordQXTInfo {

    public String maxTemp;
    public String minTemp;
    public String maxRh;
    public String minRh;
    public String tempHight;
    public String tempLower;
    public String rhHight;
    public String rhLower;
    /**
     * Starts as a new EquipViewShowVo, so a fresh instance has the default titles, units and
     * flags.
     */
    public EquipViewShowVo equipViewShowVo=new EquipViewShowVo();
    public List<ListTempBean> listTemp;

    public static class ListTempBean {

        public String devNum;
        public String devTempDateTime;
        public String imei;
        public String temp;
        public String rh;
        public String tempHight;
        public String tempLower;
        public String rhHight;
        public String rhLower;
        public int isOverTemp;
        public int isOverRh;
        public String maxRh;
        public String minRh;
        public int monitorState;
    }
}
