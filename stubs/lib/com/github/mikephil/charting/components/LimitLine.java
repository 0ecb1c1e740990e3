// Stand-in for MPAndroidChart's LimitLine: a labelled horizontal line at a value of a Y axis.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class LimitLine extends ComponentBase {

    private final float limit;
    private final String label;
    private int lineColor = Color.RED;
    private float lineWidth = 2f;
    private DashPathEffect dash;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** Lengths in dp. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new DashPathEffect(new float[]{lineLength * DP, spaceLength * DP}, phase * DP);
    }

    /** Draws the line at pixel row y across the chart's content and its label above the right end. */
    public void draw(Canvas canvas, float y, RectF content, Paint paint) {
        if (!enabled) {
            return;
        }
        Path path = new Path();
        path.moveTo(content.left, y);
        path.lineTo(content.right, y);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWidth * DP);
        paint.setPathEffect(dash);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(label, content.right - 2 * DP, y - 2 * DP, paint);
    }
}
