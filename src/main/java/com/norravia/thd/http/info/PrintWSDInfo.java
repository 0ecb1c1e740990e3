package com.norravia.thd.http.info;

import java.io.Serializable;
import java.util.List;

/**
 * Holds a device's reading list together with summary values: limits, valid start and end times, a
 * qualified flag, and the maximum, minimum and average temperature as strings. Both this class and
 * its ListBean implement Serializable.
 */
public class PrintWSDInfo implements Serializable {

    public String imei;
    public String tempHight;
    public String tempLower;
    public String validStartTime;
    public String validEndTime;
    public boolean qualified;
    public String tempMax;
    public String tempMin;
    public String tempAve;
    public String devNum;
    public String devName;
    /**
     * equipViewShowVo is set to a new EquipViewShowVo at construction, so a fresh instance already
     * carries the default titles, units and flags.
     */
    public EquipViewShowVo equipViewShowVo=new EquipViewShowVo();
    public List<ListBean> list;

    public static class ListBean implements Serializable {

        public String devNum;
        public String devTempDateTime;
        public String imei;
        public String rh;
        public String tempHight;
        public String tempLower;
        public String rhHight;
        public String rhLower;
        public int isOverTemp;
        public int isOverRh;
        public int monitorState;
        public String temp;
    }
}
