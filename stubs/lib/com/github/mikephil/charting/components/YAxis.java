// Stand-in for MPAndroidChart's YAxis: a vertical axis with its value range and limit lines.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {

    private final List<LimitLine> limitLines = new ArrayList<>();
    private float min;
    private float max;
    private boolean customMin;
    private boolean customMax;

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public void setAxisMinimum(float min) {
        customMin = true;
        this.min = min;
    }

    public void setAxisMaximum(float max) {
        customMax = true;
        this.max = max;
    }

    /** Takes the data's range for each end that was not set. */
    public void calculate(float dataMin, float dataMax) {
        if (!customMin) {
            min = dataMin;
        }
        if (!customMax) {
            max = dataMax;
        }
    }

    public float getAxisMinimum() {
        return min;
    }

    public float getAxisMaximum() {
        return max;
    }
}
