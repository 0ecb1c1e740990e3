/* Stand-in for the Baidu map SDK's PolylineOptions (com.baidu.mapapi.map). */
package com.baidu.mapapi.map;

import android.graphics.Color;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    private List<LatLng> points = new ArrayList<>();
    private int color = Color.BLACK;
    private int width = 5;

    public PolylineOptions points(List<LatLng> points) {
        // Any number of points is taken here, even one or none, whereas the Baidu SDK throws on
        // fewer than two.
        this.points = new ArrayList<>(points);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    @Override
    Overlay newOverlay() {
        return new Overlay(points, color, width);
    }
}
