// Stand-in for MPAndroidChart's ComponentBase: the on/off switch and text style the chart's parts
// share.
package com.github.mikephil.charting.components;

import android.content.res.Resources;
import android.graphics.Color;

public abstract class ComponentBase {

    protected static final float DP = Resources.getSystem().getDisplayMetrics().density;

    protected boolean enabled = true;
    protected int textColor = Color.BLACK;
    protected float textSize = 10 * DP;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /** In pixels. */
    public float getTextSize() {
        return textSize;
    }
}
