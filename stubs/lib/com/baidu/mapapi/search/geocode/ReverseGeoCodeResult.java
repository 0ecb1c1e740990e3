/* Stand-in for the Baidu search SDK's ReverseGeoCodeResult (com.baidu.mapapi.search.geocode): the address is the coordinates as text; no points of interest are known. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ReverseGeoCodeResult extends SearchResult {
    private final String address;

    ReverseGeoCodeResult(LatLng location) {
        error = location == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
        address = location == null ? null : String.format(Locale.US, "%.6f,%.6f", location.latitude, location.longitude);
    }

    public String getAddress() {
        return address;
    }

    public List<PoiInfo> getPoiList() {
        return Collections.emptyList();
    }
}
