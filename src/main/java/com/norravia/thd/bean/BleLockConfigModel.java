/*
 * Holds the three identifiers a BLE lock connection needs: the service, plus its notify and write
 * characteristics. All three are set once by the constructor.
 */
package com.norravia.thd.bean;

public class BleLockConfigModel {
    public String serviceID;//服务ID
    public String characteristicNotifyID;//通知特征值ID
    public String characteristicWriteID;//写入特征值ID

    public BleLockConfigModel(String serviceID, String characteristicNotifyID, String characteristicWriteID) {
        this.serviceID = serviceID;
        this.characteristicNotifyID = characteristicNotifyID;
        this.characteristicWriteID = characteristicWriteID;
    }
}
