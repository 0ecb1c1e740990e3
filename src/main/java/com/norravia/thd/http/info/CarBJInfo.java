package com.norravia.thd.http.info;

/**
 * One page of the alarm records of a car's devices: the same rows as a device's alarm list.
 */
public class CarBJInfo extends RecordBJListInfo {
}
