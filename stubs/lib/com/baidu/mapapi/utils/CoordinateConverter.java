/* Stand-in for the Baidu map SDK's CoordinateConverter (com.baidu.mapapi.utils): the stand-in map draws every coordinate system alike, so convert() returns the point unchanged (no GPS to BD09 shift). */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    private LatLng coord;

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        coord = latLng;
        return this;
    }

    public LatLng convert() {
        return coord;
    }

    public enum CoordType {
        GPS
    }
}
