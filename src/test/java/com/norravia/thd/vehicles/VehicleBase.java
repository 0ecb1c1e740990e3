package com.norravia.thd.vehicles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.tabs.TabLayout;
import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.MainActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.Calendar;

/** Reaching the asset screens from the home tiles and reading what they show. */
abstract class VehicleBase extends AppBase {

    /** Logs in and opens the list behind a home tile. */
    <T extends Activity> T open(int tile, Class<T> cls) {
        MainActivity main = login(USER, PASSWORD);
        waitFor("home counts", () -> text(main, R.id.twoTv).length() > 0);
        click(main, tile);
        return next(cls);
    }

    /** Taps a list row and brings up the detail screen it starts. */
    <T extends Activity> T detail(Activity list, int position, Class<T> cls) {
        waitFor("rows", () -> rows(list).getChildCount() > position);
        row(list, position).performClick();
        return next(cls);
    }

    /** Selects a tab of a detail screen and returns the view of its fragment. */
    static View tab(FragmentActivity a, int position, Class<? extends Fragment> cls) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(position).select();
        waitFor("tab " + position, () -> fragment(a, cls) != null);
        return fragment(a, cls);
    }

    static View fragment(FragmentActivity a, Class<? extends Fragment> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isVisible()) return f.getView();
        }
        return null;
    }

    /** The screen's list, laid out tall enough to bind every row. */
    static RecyclerView rows(Object root) {
        RecyclerView list = root instanceof Activity ? ((Activity) root).findViewById(R.id.list) : ((View) root).findViewById(R.id.list);
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    static View row(Object root, int position) {
        return rows(root).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the list to report its last page (the footer's "no more data"). */
    static void waitForEnd(View root) {
        TextView title = ((SmartRefreshLayout) root.findViewById(R.id.refreshLayout)).getRefreshFooter().getView()
                .findViewById(R.id.srl_classics_title);
        String nothing = root.getContext().getString(R.string.srl_footer_nothing);
        waitFor("the last page", () -> nothing.contentEquals(title.getText()));
    }

    static Calendar hoursFromNow(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c;
    }

    /** The curves lie within the axis, which spans the data's extremes and the two limit lines plus a tenth of the span. */
    static void assertAxisFits(LineChart chart) {
        float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
        for (LineDataSet set : chart.getData().getDataSets()) {
            for (Entry e : set.getValues()) {
                max = Math.max(max, e.getY());
                min = Math.min(min, e.getY());
            }
        }
        YAxis axis = chart.getAxisLeft();
        float hi = Math.max(max, axis.getLimitLines().get(0).getLimit()), lo = Math.min(min, axis.getLimitLines().get(1).getLimit());
        assertEquals(hi + (hi - lo) * 0.1f, axis.getAxisMaximum(), 0.01f);
        assertEquals(lo - (hi - lo) * 0.1f, axis.getAxisMinimum(), 0.01f);
        assertTrue(axis.getAxisMinimum() <= min && max <= axis.getAxisMaximum());
    }
}
