/*
 * Holds one GPS point with the same four fields as CarGpsInfo; lat and lng are primitive doubles
 * that read 0.0 when unset.
 */
package com.norravia.thd.http.info;

public class FreezeCabinetGpsInfo {

    public String gpsId;
    public String gpsDatetime;
    public double lat;
    public double lng;

}
