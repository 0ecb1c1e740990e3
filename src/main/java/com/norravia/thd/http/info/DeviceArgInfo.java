/*
 * Holds the full parameter set of one device in public fields. These cover identity and firmware
 * fields, the last reported readings and battery, group and order links, server and timing
 * settings, a series of int alarm flags, and two sets of temperature and rh limits plus pre-alarm
 * limits. Numeric settings are a mix of int and String types, so when unset some read 0 and others
 * read null.
 */
package com.norravia.thd.http.info;

public class DeviceArgInfo {

    /**
     * 设备编号，角标
     */
    public String devNum;

    public String imei;

    /**
     * varno and varnoUpdateTo are separate strings, and nothing in this class links them.
     */
    public String varno;
    public String varnoUpdateTo;

    /**
     * 最后一次上报温度
     */
    public String currentTempdata;

    /**
     * 最后一次上报湿度
     */
    public String currentRhdata;

    /**
     * 最后一次上报电池电量
     */
    public String currentBattery;
    /**
     * currentBatteryTime goes with currentBattery above; batteryLower is also a string, like the
     * reading it would be compared with.
     */
    public String currentBatteryTime;
    public String batteryLower;

    /**
     * 最后一次上报时间
     */
    public String lastReportTime;
    public String lastRhReportTime;

    public int fkUserid;
    public String groupName;

    public String devMsnum;

    public String groupCode;
    /**
     * nextUpdateFlag is an int stored next to updateUrl; this class does not define what its
     * values mean.
     */
    public int nextUpdateFlag;
    public String updateUrl;

    public String destination;
    public String orderNo;
    public String receiver;
    public int devAutosend;
    public int fkDevGroupId;
    public int probeCount;
    public String gatawayDevNum;
    public String company;

    public String saveDataHours;
    public int storeInterval;
    public int isEndMonitor;
    public String devServerIp;
    public int devMs;
    public String devEncryption;
    public String devAdjustTime;
    public String devName;
    public String devRemarks;
    public String devServerPort;
    public int devId;
    public int devNumOriginFlag;
    public String devTempDataTableName;
    public String devType;
    public int talert;
    public int alarmTimes;
    public int stopFlag;
    public int tempAlarmVoiceFlag;
    public int tempAlarmAppFlag;
    public int tempAlarmFlagWx;

    /**
     * Each alarm kind appears as a plain flag and a Wx variant. Both are int fields that read 0
     * when unset.
     */
    public int tempHAlarmFlag;
    public int tempHAlarmFlagWx;
    public int tempAlarmFlag;
    public int rhAlarmFlag;
    public int rhAlarmFlagWx;
    public int rhHAlarmFlag;
    public int rhHAlarmFlagWx;
    public int dsAlarmFlagWx;
    public int stopRecordFlag;
    public int unqualifyRecordFlag;
    public int alarmInterval;

    public String tempHight;
    public String tempLower;
    public String rhHight;
    public String rhLower;
    /**
     * The fields with the 1 suffix form a second limit set beside tempHight through rhLower, and
     * both sets are strings.
     */
    public String tempHight1;
    public String tempLower1;
    public String rhHight1;
    public String rhLower1;
    public String preAlarmTempLower;
    public String preAlarmTempHight;
    public String preAlarmShtLower;
    public String preAlarmShtHight;
    /**
     * shtAlert is an int, while the pre-alarm limits above it are strings.
     */
    public int shtAlert;

    public String devSendTime;
    public int interruptedAlarmFlag;
    public int interruptedAlarmFlagWx;
    public String devSendCycle;
    public String devAlertSmsnum;
    public int batteryAlarmFlag;
    public int batteryAlarmFlagWx;
    public int extPowerAlarmFlag;
    public int extPowerAlarmFlagWx;
    public int sysAlarmFlagWx;
    public int monitorState;
    public int devMsWx;

    /**
     * Here signalStrength is a String and signalLevel is an int, whereas DevListInfo holds both as
     * strings.
     */
    public String signalStrength;
    public int signalLevel;
    public String checkDueTime;
    public String devState;
    public int devGroupType;
    public int equipType;

}
