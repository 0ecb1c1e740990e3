/*
 * Holds three int counts: the total, the expired count and the expiring-soon count.
 */
package com.norravia.thd.http.info;

public class ExpireCountInfo {
    public int totalCount;
    public int expireCount;
    public int expireSoonCount;
}
