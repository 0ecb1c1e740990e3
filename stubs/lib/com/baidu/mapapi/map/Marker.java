/* Stand-in for the Baidu map SDK's Marker (com.baidu.mapapi.map): its icon standing on its point, or a dot without one. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.Collections;

public final class Marker extends Overlay {
    private final BitmapDescriptor icon;
    private final String title;

    Marker(LatLng position, BitmapDescriptor icon, String title) {
        super(Collections.singletonList(position), Color.RED, 0);
        this.icon = icon;
        this.title = title;
    }

    public LatLng getPosition() {
        return points.get(0);
    }

    public String getTitle() {
        return title;
    }

    @Override
    void draw(Canvas canvas, TextureMapView view, Paint paint) {
        PointF p = view.toScreen(getPosition());
        Bitmap bitmap = icon == null ? null : icon.getBitmap(view.getResources());
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawCircle(p.x, p.y, 8, paint);
        }
    }
}
