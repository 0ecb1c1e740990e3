/*
 * Parsed from the server's JSON by field name. CarBJInfo and FreezeCabinetBJInfo extend it
 * unchanged, so all three alarm lists share ListBean.
 */
package com.norravia.thd.http.info;

import java.util.List;

/**
 * One page of a device's alarm records.
 */
public class RecordBJListInfo {

    public List<ListBean> list;

    public static class ListBean {

        public int devalarmId;
        public String devNum;
        public String devName;
        /**
         * The threshold and the measured value arrive as strings and stay text.
         */
        public String threshold;
        public String value;
        public String alarmType;
        /**
         * "未处理" or "已处理".
         */
        public String alarmState;
        public String alarmClqk;
        public String alarmCtrlDatetime;
        public String alarmSendDatetime;
    }
}
