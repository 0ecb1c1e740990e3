// Stand-in for Android-PickerView's TimePickerView: a Dialog with a NumberPicker for each field
// setType asks for and a confirm button that hands the chosen Date to the OnTimeSelectListener.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    /**
     * Years run from 1970 here, against the library's default start of 1900. Every month offers
     * days 1 to 31, and the day is only clamped on confirm (31 February in a leap year becomes the
     * 29th), whereas the library's day wheel follows the chosen month.
     */
    private static final int[] MIN = {1970, 1, 1, 0, 0, 0};
    private static final int[] MAX = {2100, 12, 31, 23, 59, 59};
    private final Context context;
    private final OnTimeSelectListener listener;
    private final boolean[] type;
    private final String[] labels;
    private Calendar date = Calendar.getInstance();
    private String title;
    private Dialog dialog;

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, String[] labels) {
        this.context = context;
        this.listener = listener;
        this.type = type;
        this.labels = labels;
    }

    /**
     * Takes effect only at the next show(), whereas the library also moves wheels that are already
     * showing.
     */
    public void setDate(Calendar date) {
        this.date = date;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(title);
        box.addView(titleView);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        box.addView(row);
        NumberPicker[] pickers = new NumberPicker[6];
        for (int i = 0; i < 6; i++) {
            if (!type[i]) {
                continue;
            }
            pickers[i] = new NumberPicker(context);
            pickers[i].setMinValue(MIN[i]);
            pickers[i].setMaxValue(MAX[i]);
            pickers[i].setValue(date.get(FIELDS[i]) + (i == 1 ? 1 : 0));
            row.addView(pickers[i]);
            TextView label = new TextView(context);
            label.setText(labels[i]);
            row.addView(label);
        }
        TextView ok = new TextView(context);
        ok.setText("确定");
        ok.setGravity(Gravity.CENTER);
        ok.setTextColor(0xFF1976D2);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        ok.setPadding(padding, padding, padding, padding);
        box.addView(ok);
        // Shown as a plain centred Dialog with only a confirm button, whereas the library by
        // default slides its picker up from the bottom of the activity, with a cancel button as
        // well.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        ok.setOnClickListener(v -> {
            Calendar chosen = (Calendar) date.clone();
            int day = pickers[2] != null ? pickers[2].getValue() : date.get(Calendar.DAY_OF_MONTH);
            chosen.set(Calendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < 6; i++) {
                if (pickers[i] != null && i != 2) {
                    chosen.set(FIELDS[i], pickers[i].getValue() - (i == 1 ? 1 : 0));
                }
            }
            chosen.set(Calendar.DAY_OF_MONTH, Math.min(day, chosen.getActualMaximum(Calendar.DAY_OF_MONTH)));
            date = chosen;
            dialog.dismiss();
            listener.onTimeSelect(chosen.getTime(), v);
        });
        dialog.show();
    }
}
