/* Stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map): keeps the overlays, the map status and the info window that its TextureMapView draws. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    final List<Overlay> overlays = new CopyOnWriteArrayList<>();
    private final TextureMapView view;
    volatile LatLng target;
    volatile float zoom = 12;
    volatile OnMarkerClickListener onMarkerClickListener;
    InfoWindow infoWindow;

    BaiduMap(TextureMapView view) {
        this.view = view;
    }

    /** The stand-in map has one plain look only. */
    public void setMapType(int mapType) {
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        view.postInvalidate();
    }

    /** Moves at once: nothing is animated. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    /** May be called from any thread. */
    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlays.add(overlay);
        view.postInvalidate();
        return overlay;
    }

    /** The overlays added since the last clear, oldest first. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void clear() {
        overlays.clear();
        infoWindow = null;
        view.removeAllViews();
        view.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        view.removeAllViews();
        view.addView(window.view);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
