// Stand-in for MPAndroidChart's MarkerView: a layout the chart draws at the entry that was touched.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Called by the chart before it draws the marker for this entry; subclasses fill their views. */
    public void refreshContent(Entry e, Highlight highlight) {
    }

    /** Where the marker's top left corner goes, relative to the entry's point, in pixels. */
    public MPPointF getOffset() {
        return new MPPointF(0, 0);
    }
}
