/*
 * Holds the devNum and imei of one scanned device, both as strings.
 */
package com.norravia.thd.http.info;

public class DeviceScanResultInfo {

    public String devNum;
    public String imei;

}
