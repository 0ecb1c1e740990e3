/*
 * Drives the recorder detail screen under Robolectric against the stub server. Each test logs in,
 * opens device 10110001 or 10110007 with detail(), selects a TabLayout tab to reach one fragment,
 * then waits until that fragment's views match the server's data, or until the server's JSON
 * reflects a click. Tab indexes 1 to 4 reach the curve, alarm, parameter and location fragments;
 * the data fragment is there without a tab change. Loads finish asynchronously, so every check of
 * loaded content goes through waitFor first, and plain asserts come only after a wait has seen the
 * screen settle.
 */
package com.norravia.thd.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TextureMapView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.norravia.thd.R;
import com.norravia.thd.activity.DeviceArgSettingActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.RecorderDescActivity;
import com.norravia.thd.fragment.PrintFragment;
import com.norravia.thd.fragment.recorder.RecorderBJFragment;
import com.norravia.thd.fragment.recorder.RecorderCSFragment;
import com.norravia.thd.fragment.recorder.RecorderDTFragment;
import com.norravia.thd.fragment.recorder.RecorderQXTFragment;
import com.norravia.thd.fragment.recorder.RecorderWDFragment;
import com.norravia.thd.stub.StubServer;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecorderDescTest extends DevicesBase {

    /**
     * Matches the list's date and time cells joined by one space, so a formatted Date can be
     * compared with what a row shows.
     */
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Milliseconds per minute; every window below is its end minus a number of these.
     */
    static final long MINUTE = 60000;

    /** D6 data tab: the readings of the 24 h up to the last report, paged; a chosen window narrows them, a reversed one is refused. */
    @Test
    public void dataTab() throws Exception {
        // The "time" extra on the detail intent holds the last report time, which every window in
        // this test ends at.
        RecorderDescActivity detail = detail(login(USER, PASSWORD), "10110001");
        View wd = fragment(detail, RecorderWDFragment.class).getView();
        String last = detail.getIntent().getStringExtra("time");
        // Waiting for the header count first means the initial load has finished before the
        // identity line and the list are read.
        waitFor("header", () -> str(wd, R.id.countTv).equals("145"));
        assertEquals("861100000000001 10110001 监控中", str(wd, R.id.IMEItv) + " " + str(wd, R.id.devNumberTv) + " " + str(wd, R.id.statusTv));
        // The first page holds 10 rows and the second load adds 10 more, so pages are 10 rows
        // long.
        RecyclerView list = rows(wd.findViewById(R.id.list), 10);
        // Row 0 equals the last report time, so the list is newest first.
        assertEquals(last, str(row(list, 0), R.id.dateTv) + " " + str(row(list, 0), R.id.timeTv));
        assertTrue(loadMore(wd.findViewById(R.id.refreshLayout)));
        rows(list, 20);

        Date end = TIME.parse(last);
        // Picking a start 60 minutes before the end and an end 90 minutes before it makes the end
        // earlier than the start, which the screen must refuse with a toast.
        wd.findViewById(R.id.pickTimeBtn).performClick();
        pickTime(new Date(end.getTime() - 60 * MINUTE));
        pickTime(new Date(end.getTime() - 90 * MINUTE));
        waitFor("refusal", () -> "结束时间不能小于开始时间！".equals(toast()));
        wd.findViewById(R.id.pickTimeBtn).performClick();
        // The valid window runs from 60 minutes before the last report up to it; it yields 7 rows,
        // and the count header follows.
        pickTime(new Date(end.getTime() - 60 * MINUTE));
        pickTime(end);
        rows(list, 7);
        waitFor("count", () -> str(wd, R.id.countTv).equals("7"));
        // The oldest row, index 6, equals the window start, so the start bound is included.
        assertEquals(TIME.format(new Date(end.getTime() - 60 * MINUTE)), str(row(list, 6), R.id.dateTv) + " " + str(row(list, 6), R.id.timeTv));
    }

    /** D6 favourite toggle: unfollowing and following again flip the icon, the server's list and the home count. */
    @Test
    public void favouriteToggle() {
        MainActivity main = login(USER, PASSWORD);
        // The home screen counts 3 followed devices before the detail opens; the toggle must move
        // this count as well.
        waitFor("followed count", () -> "3".equals(text(main, R.id.collCountTv).getText().toString()));
        RecorderDescActivity detail = detail(main, "10110001");
        ImageView star = fragment(detail, RecorderWDFragment.class).getView().findViewById(R.id.gzIv);
        // icon() compares the resource the drawable was built from, because drawables cannot be
        // compared directly.
        waitFor("followed icon", () -> icon(star) == R.drawable.img_dev_gz);
        star.performClick();
        // Icon and home count are checked in one wait, so the test passes only once both have
        // changed.
        waitFor("unfollowed", () -> icon(star) == R.drawable.img_dev_wgz && "2".equals(text(main, R.id.collCountTv).getText().toString()));
        // The server's "focuse" array for the device must no longer hold the value 1 after
        // unfollowing.
        assertTrue(!device("10110001").getAsJsonArray("focuse").contains(new JsonPrimitive(1)));
        star.performClick();
        waitFor("followed again", () -> icon(star) == R.drawable.img_dev_gz && "3".equals(text(main, R.id.collCountTv).getText().toString()));
    }

    /** D6 curve tab: both charts plot the window's readings, with the extremes beside them. */
    @Test
    public void curveTab() {
        RecorderDescActivity detail = detail(login(USER, PASSWORD), "10110001");
        ((TabLayout) detail.findViewById(R.id.tabs)).getTabAt(1).select();
        View qxt = fragment(detail, RecorderQXTFragment.class).getView();
        LineChart temp = qxt.findViewById(R.id.wdChart), rh = qxt.findViewById(R.id.sdChart);
        // The chart data stays null until the readings arrive.
        waitFor("charts", () -> temp.getData() != null && rh.getData() != null);
        List<Entry> t = temp.getData().getDataSets().get(0).getValues(), h = rh.getData().getDataSets().get(0).getValues();
        // Both charts plot 145 points, the same number the data tab counts for the default window.
        assertEquals(145, t.size());
        assertEquals(145, h.size());
        // The maximum is taken over the temperature entries and shown as the float's text plus ℃;
        // for example, 8.4 gives "8.4℃".
        float max = Float.NEGATIVE_INFINITY;
        for (Entry e : t) max = Math.max(max, e.getY());
        assertEquals(max + "℃", str(qxt, R.id.maxTv));
        // Above 8, which is the 8.0 upper limit the parameter tab shows.
        assertTrue(max > 8);
        // The curve's end label equals the last report time.
        assertEquals(detail.getIntent().getStringExtra("time"), str(qxt, R.id.wdEndTime));
    }

    /** D6 alarm tab: the device's alarms in the window, filtered by state and type. */
    @Test
    public void alarmTab() {
        RecorderDescActivity detail = detail(login(USER, PASSWORD), "10110001");
        ((TabLayout) detail.findViewById(R.id.tabs)).getTabAt(2).select();
        View bj = fragment(detail, RecorderBJFragment.class).getView();
        // One alarm: one temperature alarm and no humidity alarm, shown as pending.
        RecyclerView list = rows(bj.findViewById(R.id.list), 1);
        waitFor("counts", () -> str(bj, R.id.dayCountTv).equals("1"));
        assertEquals("1 0", str(bj, R.id.wdCountTv) + " " + str(bj, R.id.sdCountTv));
        assertEquals("待处理", str(row(list, 0), R.id.statusTv));
        ((RadioButton) bj.findViewById(R.id.yclRB)).performClick();
        // When 0 rows are expected, the count could match while the list is being cleared for the
        // reload, so loaded() first waits for the progress dialog to close.
        loaded(list, 0);
        ((RadioButton) bj.findViewById(R.id.wclRB)).performClick();
        rows(list, 1);
        ((RadioButton) bj.findViewById(R.id.subSD)).performClick();
        loaded(list, 0);
        ((RadioButton) bj.findViewById(R.id.subWD)).performClick();
        rows(list, 1);
    }

    /** D6 parameter tab shows the device and stops its monitoring. */
    @Test
    public void parameterTab() {
        RecorderDescActivity detail = detail(login(USER, PASSWORD), "10110001");
        TabLayout tabs = detail.findViewById(R.id.tabs);
        tabs.getTabAt(3).select();
        View cs = fragment(detail, RecorderCSFragment.class).getView();
        waitFor("device", () -> str(cs, R.id.devNumberTv).equals("10110001"));
        // One joined string checks status, name, both ranges, battery threshold, report and
        // collection intervals and group in a single assert.
        assertEquals("监控中 1号保温箱探头 2.0~8.0℃ 35.0~75.0%RH 3.60 5分/次 300秒 北辰冷链物流", str(cs, R.id.statusTv) + " " + str(cs, R.id.devNameTv) + " "
                + str(cs, R.id.wdRange) + " " + str(cs, R.id.sdRange) + " " + str(cs, R.id.dlRange) + " " + str(cs, R.id.sbTime) + " "
                + str(cs, R.id.cjTime) + " " + str(cs, R.id.groupName));
        // Stopping needs the confirmation dialog; its success toast comes before the server state
        // is read.
        cs.findViewById(R.id.btnEnd).performClick();
        dialogClick("确定");
        waitFor("stopped", () -> "操作成功".equals(toast()));
        // The server records the stop as a monitorState of 0.
        assertEquals(0, device("10110001").get("monitorState").getAsInt());
        // Leaving the tab and coming back makes the parameter fragment show the new state.
        tabs.getTabAt(0).select();
        tabs.getTabAt(3).select();
        waitFor("state shown", () -> str(cs, R.id.statusTv).equals("未监控"));
    }

    /** D6 location tab draws the window's track; another window replaces it. */
    @Test
    public void locationTab() {
        RecorderDescActivity detail = detail(login(USER, PASSWORD), "10110007");
        ((TabLayout) detail.findViewById(R.id.tabs)).getTabAt(4).select();
        View dt = fragment(detail, RecorderDTFragment.class).getView();
        // The overlay list is the map's live list, so later waits see tracks as they are drawn;
        // the first window's track has 5 overlays.
        List<Overlay> overlays = ((TextureMapView) dt.findViewById(R.id.map)).getMap().getOverlays();
        waitFor("track", () -> overlays.size() == 5);
        // Marker titles start with the address, followed by "\r\n"; index 1 and index 4 hold the
        // track's first and last addresses.
        assertEquals("北京市东城区东长安街", ((Marker) overlays.get(1)).getTitle().split("\r\n")[0]);
        assertEquals("北京市朝阳区望京街", ((Marker) overlays.get(4)).getTitle().split("\r\n")[0]);

        // This window is built from the current time, not from the last report time.
        long now = System.currentTimeMillis();
        dt.findViewById(R.id.pickTimeBtn).performClick();
        pickTime(new Date(now - 600 * MINUTE));
        pickTime(new Date(now - MINUTE));
        // The new window must replace the old track, leaving 3 overlays, not add to the 5 already
        // there.
        waitFor("new track", () -> overlays.size() == 3 && overlays.get(2) instanceof Marker
                && ((Marker) overlays.get(2)).getTitle().startsWith("北京市朝阳区望京街"));
        assertEquals("北京市朝阳区酒仙桥路", ((Marker) overlays.get(1)).getTitle().split("\r\n")[0]);
    }

    @Test
    public void leavingTheLocationTabWhileItDrawsEndsQuietly() throws Exception {
        RecorderDescActivity detail = detail(login(USER, PASSWORD), "10110007");
        ((TabLayout) detail.findViewById(R.id.tabs)).getTabAt(4).select();
        View dt = fragment(detail, RecorderDTFragment.class).getView();
        List<Overlay> overlays = ((TextureMapView) dt.findViewById(R.id.map)).getMap().getOverlays();
        waitFor("first track", () -> overlays.size() == 5);
        long now = System.currentTimeMillis();
        // The activity is torn down while the track for the newly picked window is still being
        // received.
        synchronized (StubServer.class) { // the new window's track comes in as the user leaves
            dt.findViewById(R.id.pickTimeBtn).performClick();
            pickTime(new Date(now - 600 * MINUTE));
            pickTime(new Date(now - MINUTE));
        }
        // The tear-down runs pause, stop and destroy in order; the test passes only when
        // whileDrawingWaits returns null for it.
        assertNull(whileDrawingWaits("RecorderDTFragment$TrackObserver", () -> controller(detail).pause().stop().destroy()));
    }

    /** D6 "打印" hands the device to the main screen's print tab. */
    @Test
    public void printHandOver() {
        MainActivity main = login(USER, PASSWORD);
        RecorderDescActivity detail = detail(main, "10110001");
        ((CommonTitleBar) detail.findViewById(R.id.bar)).getRightTextView().performClick();
        Intent intent = nextIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // newIntent hands the captured intent to the already running main activity, which must
        // then switch to the print tab.
        newIntent(main, intent);
        assertTrue(((RadioButton) main.findViewById(R.id.tabPrint)).isChecked());
        PrintFragment print = fragment(main, PrintFragment.class);
        assertTrue(print.isVisible());
        // The print tab's query holds the device number and IMEI taken from the detail screen.
        assertEquals("10110001 861100000000001", print.getQueryParamData().devNum + " " + print.getQueryParamData().imei);
    }

    /** D7: the editor loads the device's values, refuses lower limits not below the upper ones, saves valid values for the parameter tab. */
    @Test
    public void editParameters() {
        RecorderDescActivity detail = detail(login(USER, PASSWORD), "10110001");
        ((TabLayout) detail.findViewById(R.id.tabs)).getTabAt(3).select();
        View cs = fragment(detail, RecorderCSFragment.class).getView();
        waitFor("device", () -> str(cs, R.id.devNumberTv).equals("10110001"));
        cs.findViewById(R.id.btnSetting).performClick();
        Intent intent = nextIntent();
        // The editor is launched from the intent the settings button produced, so it gets the
        // device the detail screen passed.
        DeviceArgSettingActivity edit = launch(DeviceArgSettingActivity.class, intent);
        LinearLayout form = edit.findViewById(R.id.ll);
        // Eight form rows, one for each field, each tagged with its label; the value helpers find
        // rows by that tag.
        waitFor("form", () -> form.getChildCount() == 8);
        assertEquals("10110001 1号保温箱探头 2.0 8.0 35.0 75.0 3.60 300", value(form, "设备号") + " " + value(form, "标识名") + " "
                + value(form, "温度阈值下限") + " " + value(form, "温度阈值上限") + " " + value(form, "湿度阈值下限") + " "
                + value(form, "湿度阈值上限") + " " + value(form, "电池阈值下限") + " " + value(form, "采集间隔(秒)"));

        set(form, "温度阈值下限", "");
        click(edit, R.id.btnSubmit);
        assertEquals("所有数值不能为空", toast());
        set(form, "温度阈值下限", "8");
        click(edit, R.id.btnSubmit);
        assertEquals("温度下限不能大于温度上限", toast());
        set(form, "温度阈值下限", "3.0");
        set(form, "温度阈值上限", "9.0");
        set(form, "湿度阈值下限", "80");
        click(edit, R.id.btnSubmit);
        assertEquals("湿度下限不能大于湿度上限", toast());
        // After three refusals the server still holds the original lower limit.
        assertEquals("2.0", device("10110001").get("tempLower").getAsString());

        set(form, "湿度阈值下限", "40");
        set(form, "湿度阈值上限", "80");
        set(form, "采集间隔(秒)", "600");
        click(edit, R.id.btnSubmit);
        // A valid save finishes the editor with RESULT_OK.
        waitFor("saved", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JsonObject d = device("10110001");
        // The server keeps values as typed, so "40" stays "40" and does not become "40.0".
        assertEquals("3.0 9.0 40 80 600", d.get("tempLower").getAsString() + " " + d.get("tempHight").getAsString() + " "
                + d.get("rhLower").getAsString() + " " + d.get("rhHight").getAsString() + " " + d.get("sendCycle").getAsString());
        // The editor's result is handed back to the detail activity by hand, which then reloads
        // the parameter tab.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor("parameters shown", () -> str(cs, R.id.wdRange).equals("3.0~9.0℃"));
        assertEquals("40~80%RH 600秒", str(cs, R.id.sdRange) + " " + str(cs, R.id.cjTime));
    }

    /**
     * Returns 0 when the view has no drawable, so a wait polling before the icon is set gets
     * false, not an exception.
     */
    static int icon(ImageView view) {
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Finds the form row tagged with that label and reads its valueET field.
     */
    static String value(LinearLayout form, String name) {
        return ((TextView) form.findViewWithTag(name).findViewById(R.id.valueET)).getText().toString();
    }

    static void set(LinearLayout form, String name, String value) {
        ((TextView) form.findViewWithTag(name).findViewById(R.id.valueET)).setText(value);
    }
}
