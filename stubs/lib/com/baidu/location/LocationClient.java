/* Stand-in for the Baidu location SDK's LocationClient (com.baidu.location): one fix per start() from Android's LocationManager, handed to the listeners on the main thread. */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Each fix carries the Android provider's own WGS84 values, whereas Baidu's client gives GCJ-02 or
 * BD-09 coordinates, whichever its options ask for.
 */
public class LocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final LocationListener update = this::deliver;

    public LocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    /** The newest last known fix of the GPS and network providers, else the next fix of an enabled one; none without permission. */
    public void start() {
        try {
            Location best = null;
            String enabled = null;
            for (String provider : PROVIDERS) {
                if (manager.isProviderEnabled(provider)) {
                    enabled = enabled == null ? provider : enabled;
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (best == null || last.getTime() > best.getTime())) {
                        best = last;
                    }
                }
            }
            Location fix = best;
            if (fix != null) {
                handler.post(() -> deliver(fix));
            } else if (enabled != null) {
                manager.requestSingleUpdate(enabled, update, Looper.getMainLooper());
            }
        } catch (SecurityException ignored) {
        }
    }

    public void stop() {
        manager.removeUpdates(update);
        handler.removeCallbacksAndMessages(null);
    }

    private void deliver(Location fix) {
        BDLocation location = new BDLocation(fix);
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
