/*
 * Holds one device's data with every field typed as a String, including coordinates, readings,
 * limits, flags, battery and signal values. Callers must parse any numeric or flag field
 * themselves and must handle null for fields the source leaves out.
 */
package com.norravia.thd.http.info;

public class DevListInfo {

    public String devNum;
    public String devName;
    public String groupCode;
    public String username;
    public String lat;
    public String lng;
    public String imei;
    public String currentTempdata;
    public String currentRhdata;
    public String rhLower;
    public String rhHight;
    public String isOverRh;
    public String tempLower;
    public String tempHight;
    public String autosend;
    public String sendCycle;
    public String batteryLower;
    public String currentBattery;
    public String currentBatteryTime;
    public String beginMonitorTime;
    public String isOverTemp;
    public String monitorState;
    public String lastReportTime;
    public String lastRhReportTime;
    public String signalLevel;
    public String signalStrength;
    public String groupName;
}
