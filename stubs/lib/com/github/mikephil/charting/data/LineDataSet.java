// Stand-in for MPAndroidChart's LineDataSet: the entries of one line and how the line is drawn.
package com.github.mikephil.charting.data;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Locale;

public class LineDataSet {

    /**
     * The library's Mode also has CUBIC_BEZIER and STEPPED, which this stub lacks.
     */
    public enum Mode { LINEAR, HORIZONTAL_BEZIER }

    private static final float DP = Resources.getSystem().getDisplayMetrics().density;

    private final List<Entry> values;
    private final String label;
    private int color = Color.BLUE;
    private int circleColor = Color.BLUE;
    private int valueTextColor = Color.BLACK;
    /**
     * The library's default line width is 2.5 dp, not 1.
     */
    private float lineWidth = 1f;
    private boolean drawFilled;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private boolean drawValues = true;
    private Drawable fillDrawable;
    private Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<Entry> getValues() {
        return values;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Draws the line; matrix maps values to pixels inside content. */
    public void draw(Canvas canvas, Matrix matrix, RectF content, Paint paint) {
        if (values.isEmpty()) {
            return;
        }
        Path path = new Path();
        Entry prev = null;
        for (Entry e : values) {
            if (prev == null) {
                path.moveTo(e.getX(), e.getY());
            } else if (mode == Mode.HORIZONTAL_BEZIER) {
                float mid = (prev.getX() + e.getX()) / 2;
                path.cubicTo(mid, prev.getY(), mid, e.getY(), e.getX(), e.getY());
            } else {
                path.lineTo(e.getX(), e.getY());
            }
            prev = e;
        }
        path.transform(matrix);
        float[] pts = new float[]{values.get(0).getX(), 0, prev.getX(), 0};
        matrix.mapPoints(pts);
        if (drawFilled) {
            Path fill = new Path(path);
            fill.lineTo(pts[2], content.bottom);
            fill.lineTo(pts[0], content.bottom);
            fill.close();
            canvas.save();
            canvas.clipPath(fill);
            if (fillDrawable != null) {
                fillDrawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                fillDrawable.draw(canvas);
            } else {
                // With no drawable, the library fills with its own default fill colour at alpha
                // 85, not the line colour given that alpha as here.
                canvas.drawColor(color & 0x00FFFFFF | 0x55000000);
            }
            canvas.restore();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth * DP);
        paint.setColor(color);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(9 * DP);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : values) {
            pts[0] = e.getX();
            pts[1] = e.getY();
            matrix.mapPoints(pts);
            if (drawCircles) {
                paint.setColor(circleColor);
                // Circles here have a 4 dp radius and a 2 dp hole, half the library's defaults of
                // 8 and 4 dp.
                canvas.drawCircle(pts[0], pts[1], 4 * DP, paint);
                if (drawCircleHole) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(pts[0], pts[1], 2 * DP, paint);
                }
            }
            if (drawValues) {
                paint.setColor(valueTextColor);
                // Values are always printed with one decimal here, rather than through a value
                // formatter as in the library.
                canvas.drawText(String.format(Locale.US, "%.1f", e.getY()), pts[0], pts[1] - 5 * DP, paint);
            }
        }
    }
}
