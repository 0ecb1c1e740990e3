/*
 * Pairs a device number with the fastble BleDevice found for it.
 */
package com.norravia.thd.bean;

import com.clj.fastble.data.BleDevice;

public class BleLockDevice {
    public String devNum;
    public BleDevice bleDevice;
}
