package com.norravia.thd.http.info;

/**
 * One page of the alarm records of a freeze cabinet's devices: the same rows as a device's alarm list.
 */
public class FreezeCabinetBJInfo extends RecordBJListInfo {
}
