/*
 * Gets the device location through the Baidu location SDK, one fix per call. Each requestLocation
 * builds its own LocationClient on the application context. The client is stopped when the first
 * location arrives, before that location goes to the caller's listener.
 */
package com.norravia.thd.util;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.norravia.thd.App;

/**
 * 百度定位：one location fix per request.
 */
public class BdLocationUtil {

    private static final BdLocationUtil instance = new BdLocationUtil();

    public interface LocationListener {
        void onLocation(BDLocation location);
    }

    public static BdLocationUtil getInstance() {
        return instance;
    }

    public void requestLocation(LocationListener listener) {
        LocationClient client = new LocationClient(App.getApp());
        client.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                client.stop();
                listener.onLocation(location);
            }
        });
        client.start();
    }
}
