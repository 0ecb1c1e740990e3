// Stand-in for MPAndroidChart's LineChart: draws its data sets against the left axis' range, the
// axes, limit lines, description and legend on its Canvas; a tap (or a drag while not zoomed)
// selects the nearest entry and shows the marker there; pinch zooms and a drag pans while zoomed.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final Matrix matrix = new Matrix();
    private final float dp = getResources().getDisplayMetrics().density;
    private LineData data;
    /**
     * The library's default no-data text is "No chart data available.", not "No data".
     */
    private String noDataText = "No data";
    private int noDataTextColor = Color.GRAY;
    private MarkerView marker;
    private Highlight highlight;
    private boolean drawMarkers = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    // zoom factors (>= 1) and the start of the visible window as a fraction of the full range
    private float zoomX = 1;
    private float zoomY = 1;
    private float panX;
    private float panY;

    private final ScaleGestureDetector scaler = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Each enabled axis takes the same factor and keeps the window start, whereas the
                // library zooms about the fingers' centre and, with pinch zoom off, along only the
                // axis the fingers spread in.
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (scaleXEnabled) {
                        zoomX = Math.max(1, zoomX * detector.getScaleFactor());
                    }
                    if (scaleYEnabled) {
                        zoomY = Math.max(1, zoomY * detector.getScaleFactor());
                    }
                    invalidate();
                    return true;
                }
            });

    private final GestureDetector gestures = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                // A tap on the highlighted entry keeps it highlighted and a double tap does not
                // zoom; in the library the first clears the highlight and the second zooms in.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    highlightAt(e.getX(), e.getY());
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    if (dragEnabled && (zoomX > 1 || zoomY > 1)) {
                        panX += dx / content.width() / zoomX;
                        panY -= dy / content.height() / zoomY;
                        invalidate();
                    } else {
                        highlightAt(e2.getX(), e2.getY());
                    }
                    return true;
                }
            });

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        setData(null);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setDrawMarkers(boolean enabled) {
        drawMarkers = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        if (!scaler.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        return true;
    }

    /**
     * The entry nearest in pixels wins, with no distance limit, whereas the library matches on x
     * first and ignores touches beyond its maximum highlight distance.
     */
    private void highlightAt(float x, float y) {
        if (data == null) {
            return;
        }
        float best = Float.MAX_VALUE;
        float[] pt = new float[2];
        for (int i = 0; i < data.getDataSets().size(); i++) {
            for (Entry e : data.getDataSets().get(i).getValues()) {
                pt[0] = e.getX();
                pt[1] = e.getY();
                matrix.mapPoints(pt);
                float d = (float) Math.hypot(pt[0] - x, pt[1] - y);
                if (d < best) {
                    best = d;
                    highlight = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getValues()) {
                    x0 = Math.min(x0, e.getX());
                    x1 = Math.max(x1, e.getX());
                    y0 = Math.min(y0, e.getY());
                    y1 = Math.max(y1, e.getY());
                }
            }
        }
        if (x0 > x1) {
            paint.setColor(noDataTextColor);
            paint.setTextSize(12 * dp);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        if (x0 == x1) {
            x0 -= 1;
            x1 += 1;
        }
        axisLeft.calculate(y0, y1);
        y0 = axisLeft.getAxisMinimum();
        y1 = axisLeft.getAxisMaximum();
        if (y0 == y1) {
            y0 -= 1;
            y1 += 1;
        }

        float pad = 8 * dp;
        float xText = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? xAxis.getTextSize() + 4 * dp : 0;
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        boolean showDescription = description.isEnabled() && !TextUtils.isEmpty(description.getText());
        float foot = legend.isEnabled() || showDescription ? legend.getTextSize() + 4 * dp : 0;
        content.set(pad + labelWidth(axisLeft, y0, y1), pad + (bottom ? 0 : xText),
                getWidth() - pad - labelWidth(axisRight, y0, y1), getHeight() - pad - foot - (bottom ? xText : 0));
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        panX = Math.max(0, Math.min(panX, 1 - 1 / zoomX));
        panY = Math.max(0, Math.min(panY, 1 - 1 / zoomY));
        float spanX = (x1 - x0) / zoomX, spanY = (y1 - y0) / zoomY;
        float vx = x0 + panX * (x1 - x0), vy = y0 + panY * (y1 - y0);
        matrix.setTranslate(-vx, -vy - spanY);
        matrix.postScale(content.width() / spanX, -content.height() / spanY);
        matrix.postTranslate(content.left, content.top);

        if (xAxis.isEnabled()) {
            // Here and in drawYAxis, the n labels sit at evenly spaced points across the visible
            // span, both ends included, where the library picks rounded steps from the label
            // count.
            int n = xAxis.getLabelCount();
            float labelY = bottom ? content.bottom + xAxis.getTextSize() + 2 * dp : content.top - 4 * dp;
            paint.setTextSize(xAxis.getTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < n; i++) {
                float px = content.left + i * content.width() / (n - 1);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.GRAY);
                    canvas.drawLine(px, content.top, px, content.bottom, paint);
                }
                if (xAxis.isDrawLabelsEnabled()) {
                    paint.setColor(xAxis.getTextColor());
                    canvas.drawText(xAxis.getFormattedLabel(vx + i * spanX / (n - 1)), px, labelY, paint);
                }
            }
            if (xAxis.isDrawAxisLineEnabled()) {
                paint.setColor(Color.GRAY);
                float lineY = bottom ? content.bottom : content.top;
                canvas.drawLine(content.left, lineY, content.right, lineY, paint);
            }
        }
        drawYAxis(canvas, axisLeft, true, vy, spanY);
        // The right axis is labelled with the left axis' range, while the library computes each
        // axis from the data sets bound to it.
        drawYAxis(canvas, axisRight, false, vy, spanY);

        canvas.save();
        canvas.clipRect(content);
        for (LineDataSet set : data.getDataSets()) {
            set.draw(canvas, matrix, content, paint);
        }
        canvas.restore();
        float[] pt = new float[2];
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            for (LimitLine line : axis.getLimitLines()) {
                pt[1] = line.getLimit();
                matrix.mapPoints(pt);
                if (pt[1] >= content.top && pt[1] <= content.bottom) {
                    line.draw(canvas, pt[1], content, paint);
                }
            }
        }

        float footY = getHeight() - pad;
        if (showDescription) {
            paint.setColor(description.getTextColor());
            paint.setTextSize(description.getTextSize());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - pad, footY, paint);
        }
        if (legend.isEnabled()) {
            float size = legend.getTextSize(), lx = pad;
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.LEFT);
            for (LineDataSet set : data.getDataSets()) {
                if (!TextUtils.isEmpty(set.getLabel())) {
                    paint.setColor(set.getColor());
                    canvas.drawRect(lx, footY - size, lx + size, footY, paint);
                    paint.setColor(legend.getTextColor());
                    canvas.drawText(set.getLabel(), lx + size * 1.5f, footY, paint);
                    lx += size * 2.5f + paint.measureText(set.getLabel());
                }
            }
        }

        if (drawMarkers && marker != null && highlight != null) {
            for (Entry e : data.getDataSets().get(highlight.getDataSetIndex()).getValues()) {
                pt[0] = e.getX();
                pt[1] = e.getY();
                matrix.mapPoints(pt);
                if (e.getX() != highlight.getX() || e.getY() != highlight.getY() || !content.contains(pt[0], pt[1])) {
                    continue;
                }
                marker.refreshContent(e, highlight);
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                marker.measure(unspecified, unspecified);
                marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
                MPPointF offset = marker.getOffset();
                canvas.save();
                canvas.translate(Math.max(0, Math.min(pt[0] + offset.x, getWidth() - marker.getWidth())),
                        Math.max(0, Math.min(pt[1] + offset.y, getHeight() - marker.getHeight())));
                marker.draw(canvas);
                canvas.restore();
                break;
            }
        }
    }

    private float labelWidth(YAxis axis, float min, float max) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0;
        }
        paint.setTextSize(axis.getTextSize());
        return Math.max(paint.measureText(axis.getFormattedLabel(min)), paint.measureText(axis.getFormattedLabel(max))) + 4 * dp;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left, float vy, float spanY) {
        if (!axis.isEnabled()) {
            return;
        }
        int n = axis.getLabelCount();
        float axisX = left ? content.left : content.right;
        paint.setTextSize(axis.getTextSize());
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (int i = 0; i < n; i++) {
            float py = content.bottom - i * content.height() / (n - 1);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.GRAY);
                canvas.drawLine(content.left, py, content.right, py, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                paint.setColor(axis.getTextColor());
                canvas.drawText(axis.getFormattedLabel(vy + i * spanY / (n - 1)), axisX + (left ? -3 : 3) * dp,
                        py + axis.getTextSize() / 3, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(axisX, content.top, axisX, content.bottom, paint);
        }
    }
}
