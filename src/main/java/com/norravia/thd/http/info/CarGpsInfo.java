/*
 * Holds one GPS point with a string id and datetime; lat and lng are primitive doubles, so they
 * read 0.0 when unset.
 */
package com.norravia.thd.http.info;

public class CarGpsInfo {

    public String gpsId;
    public String gpsDatetime;
    public double lat;
    public double lng;

}
