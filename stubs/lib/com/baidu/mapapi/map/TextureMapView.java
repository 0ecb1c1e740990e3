/* Stand-in for the Baidu map SDK's TextureMapView (com.baidu.mapapi.map): no tiles (the SDK is native code); it plainly draws its map's lines and markers, fitted to their points, the status target and zoom. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class TextureMapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double centerLatitude, centerLongitude, pixelsPerDegree;

    public TextureMapView(Context context) {
        this(context, null);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE4EBDD);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** Nothing runs in the background to pause or resume. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    /** Fits every overlay point and the status target, showing at least the span of the status zoom. */
    private void fit() {
        List<LatLng> points = new ArrayList<>();
        for (Overlay overlay : map.overlays) {
            points.addAll(overlay.points);
        }
        if (map.target != null) {
            points.add(map.target);
        }
        double minLat = 0, maxLat = 0, minLng = 0, maxLng = 0;
        for (int i = 0; i < points.size(); i++) {
            LatLng p = points.get(i);
            minLat = i == 0 ? p.latitude : Math.min(minLat, p.latitude);
            maxLat = i == 0 ? p.latitude : Math.max(maxLat, p.latitude);
            minLng = i == 0 ? p.longitude : Math.min(minLng, p.longitude);
            maxLng = i == 0 ? p.longitude : Math.max(maxLng, p.longitude);
        }
        centerLatitude = (minLat + maxLat) / 2;
        centerLongitude = (minLng + maxLng) / 2;
        // The zoom only sets the least span, 360 / 2^zoom degrees (zoom 12 gives about 0.088°),
        // and the span widens to keep every point in view; the Baidu map instead centres on the
        // status target at exactly that zoom, on a Mercator projection rather than this linear
        // one.
        double span = Math.max(Math.max(maxLat - minLat, maxLng - minLng), 360 / Math.pow(2, map.zoom));
        pixelsPerDegree = Math.min(getWidth(), getHeight()) * 0.8 / span;
    }

    PointF toScreen(LatLng p) {
        return new PointF((float) (getWidth() / 2.0 + (p.longitude - centerLongitude) * pixelsPerDegree),
                (float) (getHeight() / 2.0 - (p.latitude - centerLatitude) * pixelsPerDegree));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        fit();
        for (Overlay overlay : map.overlays) {
            overlay.draw(canvas, this, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow window = map.infoWindow;
        if (window != null) {
            fit();
            PointF p = toScreen(window.position);
            window.view.setX(p.x - window.view.getWidth() / 2f);
            window.view.setY(p.y + window.yOffset - window.view.getHeight());
        }
    }

    /** A tap within 48 px of a marker's point clicks that marker. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only marker taps are handled, and while a listener is set every touch is consumed; the
        // Baidu map also pans and zooms by gesture.
        BaiduMap.OnMarkerClickListener listener = map.onMarkerClickListener;
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            fit();
            for (Overlay overlay : map.overlays) {
                if (overlay instanceof Marker) {
                    PointF p = toScreen(overlay.points.get(0));
                    if (Math.hypot(p.x - event.getX(), p.y - event.getY()) < 48) {
                        listener.onMarkerClick((Marker) overlay);
                        break;
                    }
                }
            }
        }
        return true;
    }
}
