/*
 * Holds the temperature and rh bounds as strings plus a list of lists of reading entries. It has
 * the same fields as CarQXInfo, but its nested class is a separate type, so an entry of one cannot
 * be assigned to the other.
 */
package com.norravia.thd.http.info;

import java.util.List;

public class FreezeCabinetQXInfo {

    public String maxTemp;
    public String minTemp;
    public String tempHight;
    public String tempLower;
    public String maxRh;
    public String minRh;
    public String rhHight;
    public String rhLower;

    /**
     * Each inner list is one group of readings; this class defines no rule for how readings are
     * grouped, and the outer list is null until assigned.
     */
    public List<List<ListTempBean>> listTemp;

    public static class ListTempBean {

        public String devNum;
        public String devName;
        public String temp;
        public String rh;
        public int isOverTemp;
        public int isOverRh;
        public String tempHight;
        public String tempLower;
        public String rhHight;
        public String rhLower;
        public String devGroupName;
        public String devTempDateTime;
        public String imei;
        public int monitorState;
        public String probeNum;
    }
}
