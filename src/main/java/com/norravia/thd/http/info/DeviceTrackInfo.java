/*
 * Holds one track point; lat and lng are boxed Double, so they can be null, unlike the primitive
 * doubles in CarGpsInfo.
 */
package com.norravia.thd.http.info;

public class DeviceTrackInfo {

    public String devNum;

    public Double lat;

    public Double lng;

    public String upTime;

    public String city;

    public String address;
}
