/*
 * Holds count, inUseCount and devCount as ints, the same three fields as CarCountInfo.
 */
package com.norravia.thd.http.info;

public class IncubatorCountInfo {

    public int count;
    public int inUseCount;
    public int devCount;
}
