/*
 * Holds three int counts, count, inUseCount and devCount, and each is 0 when unset.
 */
package com.norravia.thd.http.info;

public class CarCountInfo {

    public int count;
    public int inUseCount;
    public int devCount;
}
