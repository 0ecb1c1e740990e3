/*
 * Holds one room with its id, number, name, data table name, state and upTime, plus a list of imei
 * strings and a list of per-device current states. Each device state carries two temperature
 * readings and two rh readings, a plain field and one with the 1 suffix, along with limits, flags
 * and position.
 */
package com.norravia.thd.http.info;

import java.util.List;

public class RoomListInfo {

    public int id;
    public String number;
    public String name;
    public String devTempDataTableName;
    public int state;
    public String upTime;
    public List<String> imeiList;
    public List<DevCurrentStateListBean> devCurrentStateList;

    public static class DevCurrentStateListBean {

        public String imei;
        public String signalStrength;
        public String currentTempdata;
        public String currentTempdata1;
        public String currentBattery;
        public String currentBatteryTime;
        public int monitorState;
        public String moveFlag;
        public int signalLevel;
        public String currentRhdata;
        public String currentRhdata1;
        public String devNum;
        public String devName;
        public String devTempDataTableName;
        public String lat;
        public String lng;
        public String devType;
        public String rhHight;
        public String rhLower;
        public String tempHight;
        public String tempLower;
        public int isOverRh;
        public int isOverTemp;
        public String lastReportTime;
        public String lastRhReportTime;
        /**
         * isOpen is a primitive boolean, so it is false unless set.
         */
        public boolean isOpen;
    }
}
