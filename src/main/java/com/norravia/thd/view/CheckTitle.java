/*
 * A vertical, centred LinearLayout built in code from two TextViews, title above subtitle, with
 * setters for their text, one shared colour and a checked flag.
 */
package com.norravia.thd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A state chip of the device lists: a title over a subtitle (the count), with a checked state.
 */
public class CheckTitle extends LinearLayout {

    private final TextView title;
    private final TextView subTitle;
    private boolean checked;

    public CheckTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        title = new TextView(context);
        subTitle = new TextView(context);
        // Added in this order, so the title sits above the subtitle.
        addView(title);
        addView(subTitle);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setSubTitle(String text) {
        subTitle.setText(text);
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
        subTitle.setTextColor(color);
    }

    /**
     * Only records the flag; nothing here redraws or recolours, so callers change the look
     * themselves, for example through setTitleColor.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
