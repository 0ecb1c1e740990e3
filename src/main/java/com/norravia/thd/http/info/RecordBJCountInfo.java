/*
 * Holds three int counts, totalCount, tcount and shtCount, and each is 0 when unset.
 */
package com.norravia.thd.http.info;

public class RecordBJCountInfo {

    public int totalCount;
    public int tcount;
    public int shtCount;
}
