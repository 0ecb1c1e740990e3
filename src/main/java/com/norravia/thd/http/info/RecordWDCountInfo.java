/*
 * Holds counts for one device: imei, devNum, devName, an int monitorState, a dayCount and an int
 * isFocuse flag.
 */
package com.norravia.thd.http.info;

public class RecordWDCountInfo {

    public String imei;
    public String devNum;
    public String devName;
    public int monitorState;
    public int dayCount;
    public int isFocuse;
}
