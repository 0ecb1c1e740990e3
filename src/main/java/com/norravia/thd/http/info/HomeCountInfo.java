/*
 * Holds eleven int counters, from box, car, room and cabinet counts through order, alarm, device,
 * expiry, focuse and lock counts, and each is 0 when unset.
 */
package com.norravia.thd.http.info;

public class HomeCountInfo {
    public int boxCount;
    public int carCount;
    public int roomCount;
    public int cabinetCount;
    public int orderCount;
    public int alarmCount;
    public int devCount;
    public int expireCount;
    public int expireSoonCount;
    public int focuseCount;
    public int lockCount;
}
