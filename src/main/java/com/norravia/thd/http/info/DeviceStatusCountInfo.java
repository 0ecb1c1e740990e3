/*
 * Holds four int device counts, all, monitoring, not monitoring and break monitoring, and each is
 * 0 when unset.
 */
package com.norravia.thd.http.info;

public class DeviceStatusCountInfo {

    public int allCount;
    public int isMonitorCount;
    public int noMonitorCount;
    public int breakMonitorCount;
}
