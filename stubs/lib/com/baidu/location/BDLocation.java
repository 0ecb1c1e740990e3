/* Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): an Android location fix; with no address service here, the address is the coordinates as text. */
package com.baidu.location;

import android.location.Location;

import java.util.Locale;

public class BDLocation {
    private final Location location;

    BDLocation(Location location) {
        this.location = location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public String getAddrStr() {
        return String.format(Locale.US, "%.6f,%.6f", getLatitude(), getLongitude());
    }
}
