// Stand-in for MPAndroidChart's IndexAxisValueFormatter: labels an axis by index; made without
// labels, every index is blank.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public class IndexAxisValueFormatter {

    public String getAxisLabel(float value, AxisBase axis) {
        return "";
    }
}
