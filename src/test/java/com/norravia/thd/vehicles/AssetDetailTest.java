/*
 * Robolectric tests of the vehicle, freezer-cabinet and cold-room detail screens opened from their
 * lists. They cover the curve tab's two charts, the alarm tab's list, filters and handling dialog,
 * the map tab's markers and time window, and the record tab's paged readings per device. Static
 * helpers work out what each tab should show straight from the stub server's JSON state (track
 * points, alarms, readings ten minutes apart back from the window end) and compare it with the
 * views. Several tests act while holding the StubServer class lock to keep replies back until the
 * block ends. They then check that only the latest request's data reaches the screen.
 */
package com.norravia.thd.vehicles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.TextureMapView;
import com.blankj.utilcode.util.ReflectUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norravia.thd.R;
import com.norravia.thd.activity.CarDescActivity;
import com.norravia.thd.activity.CarListActivity;
import com.norravia.thd.activity.FreezeCabinetDescActivity;
import com.norravia.thd.activity.FreezeCabinetListActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.RoomDescActivity;
import com.norravia.thd.activity.RoomListActivity;
import com.norravia.thd.fragment.car.CarBJFragment;
import com.norravia.thd.fragment.car.CarGJFragment;
import com.norravia.thd.fragment.car.CarQXTFragment;
import com.norravia.thd.fragment.car.CarWDFragment;
import com.norravia.thd.fragment.freeze.FreezeCabinetBJFragment;
import com.norravia.thd.fragment.freeze.FreezeCabinetGJFragment;
import com.norravia.thd.fragment.freeze.FreezeCabinetQXTFragment;
import com.norravia.thd.fragment.freeze.FreezeCabinetWDFragment;
import com.norravia.thd.fragment.room.RoomBJFragment;
import com.norravia.thd.fragment.room.RoomQXTFragment;
import com.norravia.thd.fragment.room.RoomWDFragment;
import com.norravia.thd.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AssetDetailTest extends VehicleBase {
    /**
     * Both are regexes matched against a row's name, status and tip; HANDLED's ".*" stands for the
     * handling time, which changes from run to run.
     */
    static final String HANDLED = "10110008/冷藏车01-后 已处理 已于 .* 处理。备注：车门已关闭", PENDING = "10110007/冷藏车01-前 待处理 温度下限2.0℃";
    /**
     * The toast expected when a chosen window holds no track points.
     */
    static final String NO_TRACK = "此时间段没有轨迹信息，请重新选择轨迹查询时间";

    /** The track points of the devices in [from, to], oldest first. */
    static List<JsonObject> track(String from, String to, String... devNums) {
        List<JsonObject> points = new ArrayList<>();
        for (String devNum : devNums) {
            for (JsonElement d : StubServer.state().getAsJsonArray("devices")) {
                if (!devNum.equals(d.getAsJsonObject().get("devNum").getAsString())) continue;
                for (JsonElement p : d.getAsJsonObject().getAsJsonArray("track")) {
                    String t = p.getAsJsonObject().get("upTime").getAsString();
                    // Times compare as strings, so a bound of "" admits every time and "9" admits
                    // any time starting with a lower digit. A minute-precision end such as
                    // "…10:05" sorts before "…10:05:00", so points in the end minute itself are
                    // left out.
                    if (t.compareTo(from) >= 0 && t.compareTo(to) <= 0) points.add(p.getAsJsonObject());
                }
            }
        }
        // Points from several devices are merged into one time order, which is the order the
        // markers are compared in.
        points.sort((a, b) -> a.get("upTime").getAsString().compareTo(b.get("upTime").getAsString()));
        return points;
    }

    /** The map shows one marker per point, in order. */
    static void assertMarkers(View tab, List<JsonObject> points) {
        BaiduMap map = ((TextureMapView) tab.findViewById(R.id.map)).getMap();
        // The wait ends when the overlay count matches, so an empty list waits for zero overlays.
        waitFor(points.size() + " markers", () -> map.getOverlays().size() == points.size());
        for (int i = 0; i < points.size(); i++) {
            Marker m = (Marker) map.getOverlays().get(i);
            assertEquals(points.get(i).get("lat").getAsDouble(), m.getPosition().latitude, 1e-9);
            assertEquals(points.get(i).get("lng").getAsDouble(), m.getPosition().longitude, 1e-9);
        }
    }

    /** Both charts draw one curve per device, the axes fit them and the extremes show. */
    static void assertCurves(View tab, int devices) {
        LineChart wd = tab.findViewById(R.id.wdChart), sd = tab.findViewById(R.id.sdChart);
        waitFor("curves", () -> wd.getData() != null && sd.getData() != null);
        assertEquals(devices, wd.getData().getDataSets().size());
        assertEquals(devices, sd.getData().getDataSets().size());
        assertAxisFits(wd);
        assertAxisFits(sd);
        // The maximum over all temperature entries, formatted with one decimal and ℃, must match
        // maxTv; for example 7.46 gives "7.5℃".
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : wd.getData().getDataSets()) {
            for (Entry e : set.getValues()) max = Math.max(max, e.getY());
        }
        assertEquals(String.format(Locale.US, "%.1f℃", max), str(tab, R.id.maxTv));
    }

    /**
     * Joins name, status and tip with single spaces, the form the HANDLED and PENDING patterns
     * use.
     */
    static String shown(View tab, int i) {
        View row = row(tab, i);
        return str(row, R.id.name) + " " + str(row, R.id.statusTv) + " " + str(row, R.id.tipTv);
    }

    /**
     * The row count must match exactly, and row i must match pattern i, so order matters; with no
     * patterns the list must be empty.
     */
    static void assertAlarms(View tab, String... rows) {
        waitForEnd(tab);
        assertEquals(rows.length, rows(tab).getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            assertTrue(shown(tab, i), shown(tab, i).matches(rows[i]));
        }
    }

    /** Fills in the alarm dialog just opened (choosing a state if given) and submits it. */
    static void submit(int state, String note) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A state of 0 keeps the dialog's current state; otherwise it is the id of the state view
        // to click, such as R.id.wclRB.
        if (state != 0) d.findViewById(state).performClick();
        ((TextView) d.findViewById(R.id.edit)).setText(note);
        d.findViewById(R.id.okBtn).performClick();
    }

    /** The device's alarm on the server. */
    static JsonObject alarm(String devNum) {
        // Returns the first alarm with that device number, or null, in which case handling throws.
        for (JsonElement a : StubServer.state().getAsJsonArray("alarms")) {
            if (devNum.equals(a.getAsJsonObject().get("devNum").getAsString())) return a.getAsJsonObject();
        }
        return null;
    }

    static String handling(String devNum) {
        return alarm(devNum).get("alarmState").getAsString() + " " + alarm(devNum).get("alarmClqk").getAsString();
    }

    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** The detail's window end: the first device's last report, handed on by the list. */
    static long end(Activity detail) throws Exception {
        // Reads endTime from the "page" extra by reflection and parses it in the default time
        // zone.
        return TIME.parse(ReflectUtils.reflect(detail.getIntent().getSerializableExtra("page")).field("endTime").<String>get()).getTime();
    }

    /** The record tab shows n readings of the device, newest first, every 10 minutes back from end. */
    static void assertReadings(View tab, String devName, long end, int n) {
        // Row 0's name must be the expected device, so a full list still showing another device's
        // readings does not count.
        waitFor(n + " readings of " + devName, () -> rows(tab).getAdapter().getItemCount() == n
                && ("标识名：" + devName).equals(str(row(tab, 0), R.id.name)));
        for (int i = 0; i < n; i++) {
            // Row i must read end − i·600000 ms; for example an end of 10:00:00 gives 10:00:00,
            // 09:50:00 and 09:40:00.
            assertEquals(TIME.format(new Date(end - i * 600000L)), str(row(tab, i), R.id.dateTv) + " " + str(row(tab, i), R.id.timeTv));
        }
    }

    static Calendar at(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    @Test
    public void carDetailDrawsCurvesAlarmsAndTrack() {
        // The vehicle has two devices, so each chart draws two curves and the track merges both
        // devices' points.
        CarDescActivity car = detail(open(R.id.twoMenu, CarListActivity.class), 0, CarDescActivity.class);
        assertCurves(tab(car, 1, CarQXTFragment.class), 2);
        View alarms = tab(car, 2, CarBJFragment.class);
        assertAlarms(alarms, HANDLED, PENDING);
        // Only the handled alarm, which lists first, offers the edit button.
        assertEquals(View.VISIBLE, row(alarms, 0).findViewById(R.id.editBtn).getVisibility());
        assertEquals(View.GONE, row(alarms, 1).findViewById(R.id.editBtn).getVisibility());
        assertMarkers(tab(car, 3, CarGJFragment.class), track("", "9", "10110007", "10110008"));
    }

    @Test
    public void cabinetDetailDrawsCurvesAlarmAndLocation() {
        FreezeCabinetDescActivity cabinet = detail(open(R.id.threeMenu, FreezeCabinetListActivity.class), 0, FreezeCabinetDescActivity.class);
        assertCurves(tab(cabinet, 1, FreezeCabinetQXTFragment.class), 1);
        assertAlarms(tab(cabinet, 2, FreezeCabinetBJFragment.class), "10110010/冷冻柜A探头 待处理 温度上限-15.0℃");
        View location = tab(cabinet, 3, FreezeCabinetGJFragment.class);
        assertMarkers(location, track("", "9", "10110010"));
        location.findViewById(R.id.pickTimeBtn).performClick();
        // The window from three to two hours ago holds no cabinet track, so the no-track toast
        // appears.
        pickTime(hoursFromNow(-3).getTime());
        pickTime(hoursFromNow(-2).getTime());
        waitFor("the no-track toast", () -> NO_TRACK.equals(toast()));
    }

    @Test
    public void roomDetailDrawsCurvesAndFindsAlarmsOfAWiderWindow() {
        RoomDescActivity room = detail(open(R.id.fourMenu, RoomListActivity.class), 0, RoomDescActivity.class);
        assertCurves(tab(room, 1, RoomQXTFragment.class), 2);
        View alarms = tab(room, 2, RoomBJFragment.class);
        // The default window shows no room alarms; widening it to the last 48 hours finds one
        // handled alarm.
        assertAlarms(alarms);
        alarms.findViewById(R.id.pickTimeBtn).performClick();
        pickTime(hoursFromNow(-48).getTime());
        pickTime(hoursFromNow(0).getTime());
        assertAlarms(alarms, "10110012/1号冷库-东 已处理 已于 .* 处理。备注：已开启加湿");
    }

    @Test
    public void alarmTabFiltersByStateAndType() throws Exception {
        CarDescActivity car = detail(open(R.id.twoMenu, CarListActivity.class), 0, CarDescActivity.class);
        View alarms = tab(car, 2, CarBJFragment.class);
        assertAlarms(alarms, HANDLED, PENDING);
        // State and type filters combine: the handled filter with subWD shows nothing, and all
        // states with subWD leave only PENDING.
        alarms.findViewById(R.id.wclRB).performClick();
        assertAlarms(alarms, PENDING);
        alarms.findViewById(R.id.subSD).performClick();
        assertAlarms(alarms);
        alarms.findViewById(R.id.yclRB).performClick();
        assertAlarms(alarms, HANDLED);
        alarms.findViewById(R.id.subWD).performClick();
        assertAlarms(alarms);
        alarms.findViewById(R.id.allRB).performClick();
        assertAlarms(alarms, PENDING);
        alarms.findViewById(R.id.subAll).performClick();
        // Two requests are in flight at once; the list must reflect the later choice whatever
        // order the replies arrive in.
        alarms.findViewById(R.id.wclRB).performClick(); // before the reply to the type change
        Thread.sleep(1000); // both replies are in before the list is read
        assertAlarms(alarms, PENDING);
    }

    @Test
    public void timeWindowRefusesFutureAndReversedPicksAndRedrawsTheTrack() {
        CarDescActivity car = detail(open(R.id.twoMenu, CarListActivity.class), 0, CarDescActivity.class);
        View track = tab(car, 3, CarGJFragment.class);
        assertMarkers(track, track("", "9", "10110007", "10110008"));
        View button = track.findViewById(R.id.pickTimeBtn);
        button.performClick();
        // An end 30 hours ahead is refused as a future time.
        pickTime(hoursFromNow(30).getTime());
        assertEquals("不能选择未来时间", toast());
        button.performClick();
        // A start 10 hours back and an end 11 hours back form a reversed window, which is refused.
        pickTime(hoursFromNow(-10).getTime());
        pickTime(hoursFromNow(-11).getTime());
        assertEquals("结束时间不能小于开始时间", toast());
        button.performClick();
        Calendar from = hoursFromNow(-10), to = hoursFromNow(-1);
        pickTime(from.getTime());
        pickTime(to.getTime());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // The markers must equal the stub points inside the minute-precision bounds the user
        // picked.
        assertMarkers(track, track(f.format(from.getTime()), f.format(to.getTime()), "10110007", "10110008"));
        button.performClick();
        pickTime(hoursFromNow(-5).getTime());
        pickTime(hoursFromNow(-3).getTime());
        waitFor("the no-track toast", () -> NO_TRACK.equals(toast()));
        // An empty window clears the earlier markers rather than leaving them drawn.
        assertMarkers(track, new ArrayList<>());
    }

    @Test
    public void carRecordTabPagesTheChosenDeviceAndWindow() throws Exception {
        CarDescActivity car = detail(open(R.id.twoMenu, CarListActivity.class), 0, CarDescActivity.class);
        View wd = tab(car, 0, CarWDFragment.class);
        long end = end(car);
        assertEquals("冷藏车01", str(wd, R.id.name));
        // A page holds 10 readings, and loading more appends the next 10, still ten minutes apart.
        assertReadings(wd, "冷藏车01-前", end, 10);
        assertTrue(loadMore(wd.findViewById(R.id.refreshLayout)));
        assertReadings(wd, "冷藏车01-前", end, 20);
        ((TabLayout) wd.findViewById(R.id.tabs)).getTabAt(1).select();
        // The second device's tab starts again from its own first page.
        assertReadings(wd, "冷藏车01-后", end, 10);
        wd.findViewById(R.id.pickTimeBtn).performClick();
        pickTime(at(end - 3600000).getTime());
        pickTime(at(end).getTime());
        // A one-hour window gives 7 readings: 3600000 / 600000 = 6 steps, with both ends included.
        assertReadings(wd, "冷藏车01-后", end, 7);
        waitForEnd(wd);
    }

    @Test
    public void cabinetAndRoomRecordTabsPageTheirDevices() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        // The home counts load before the menu is used.
        waitFor("home counts", () -> text(main, R.id.twoTv).length() > 0);
        click(main, R.id.threeMenu);
        FreezeCabinetDescActivity cabinet = detail(next(FreezeCabinetListActivity.class), 0, FreezeCabinetDescActivity.class);
        View wd = tab(cabinet, 0, FreezeCabinetWDFragment.class);
        assertReadings(wd, "冷冻柜A探头", end(cabinet), 10);
        assertTrue(loadMore(wd.findViewById(R.id.refreshLayout)));
        assertReadings(wd, "冷冻柜A探头", end(cabinet), 20);
        click(main, R.id.fourMenu);
        RoomDescActivity room = detail(next(RoomListActivity.class), 0, RoomDescActivity.class);
        View rwd = tab(room, 0, RoomWDFragment.class);
        // the first device's page is in before the second tab is chosen
        assertReadings(rwd, "1号冷库-东", end(room), 10);
        ((TabLayout) rwd.findViewById(R.id.tabs)).getTabAt(1).select();
        assertReadings(rwd, "1号冷库-西", end(room), 10);
        assertTrue(loadMore(rwd.findViewById(R.id.refreshLayout)));
        assertReadings(rwd, "1号冷库-西", end(room), 20);
    }

    @Test
    public void roomRecordTabShowsOnlyTheDeviceChosenLast() throws Exception {
        RoomListActivity list = open(R.id.fourMenu, RoomListActivity.class);
        waitFor("rows", () -> rows(list).getChildCount() > 0);
        RoomDescActivity room;
        View wd;
        // The detail opens and the second device is chosen before the first device's reply can
        // arrive.
        synchronized (StubServer.class) { // the first device's page is still on its way
            room = detail(list, 0, RoomDescActivity.class);
            wd = tab(room, 0, RoomWDFragment.class);
            ((TabLayout) wd.findViewById(R.id.tabs)).getTabAt(1).select();
        }
        Thread.sleep(1000); // both replies are in before the list is read
        // After both replies, only the device chosen last may be listed.
        assertReadings(wd, "1号冷库-西", end(room), 10);
    }

    @Test
    public void roomDetailRecreatedShowsOneTabAtATime() {
        RoomDescActivity room = detail(open(R.id.fourMenu, RoomListActivity.class), 0, RoomDescActivity.class);
        tab(room, 1, RoomQXTFragment.class);
        // After recreate and a tab switch, exactly one fragment may be visible, so restored
        // fragments do not stack.
        RoomDescActivity again = controller(room).recreate().get();
        tab(again, 2, RoomBJFragment.class);
        int shown = 0;
        for (Fragment f : again.getSupportFragmentManager().getFragments()) shown += f.isVisible() ? 1 : 0;
        assertEquals(1, shown);
    }

    @Test
    public void cabinetRecordTabShowsOnlyTheLastChosenDevice() throws Exception {
        // A second cabinet device in the stub state gives the record tab a second device tab.
        StubServer.state().getAsJsonArray("cabinets").get(0).getAsJsonObject().getAsJsonArray("devNums").add("10110011");
        FreezeCabinetDescActivity cabinet = detail(open(R.id.threeMenu, FreezeCabinetListActivity.class), 0, FreezeCabinetDescActivity.class);
        View wd = tab(cabinet, 0, FreezeCabinetWDFragment.class);
        assertReadings(wd, "冷冻柜A探头", end(cabinet), 10);
        TabLayout tabs = wd.findViewById(R.id.tabs);
        // Switching away and back leaves two requests pending, and the first device's readings
        // must win.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        Thread.sleep(500); // both answers are in before the list takes either
        assertReadings(wd, "冷冻柜A探头", end(cabinet), 10);
    }

    @Test
    public void cabinetLocationDrawsOnlyTheLatestTrack() throws Exception {
        FreezeCabinetDescActivity cabinet = detail(open(R.id.threeMenu, FreezeCabinetListActivity.class), 0, FreezeCabinetDescActivity.class);
        View location;
        // The default window's track and the picked window's track arrive together.
        synchronized (StubServer.class) { // the first window's track and the picked one come in together
            location = tab(cabinet, 3, FreezeCabinetGJFragment.class);
            location.findViewById(R.id.pickTimeBtn).performClick();
            pickTime(hoursFromNow(-3).getTime());
            pickTime(hoursFromNow(0).getTime());
        }
        whileDrawingWaits("FreezeCabinetGpsObserver", () -> { });
        // Exactly the device's full stub track must be drawn, with no duplicates from the two
        // replies.
        assertMarkers(location, track("", "9", "10110010"));
    }

    @Test
    public void leavingATrackTabWhileItDrawsEndsQuietly() throws Exception {
        CarDescActivity car = detail(open(R.id.twoMenu, CarListActivity.class), 0, CarDescActivity.class);
        synchronized (StubServer.class) { // the track comes in as the user leaves
            tab(car, 3, CarGJFragment.class);
        }
        assertNull(whileDrawingWaits("CarGJFragment", () -> controller(car).pause().stop().destroy()));
        FreezeCabinetDescActivity cabinet = detail(open(R.id.threeMenu, FreezeCabinetListActivity.class), 0, FreezeCabinetDescActivity.class);
        synchronized (StubServer.class) {
            tab(cabinet, 3, FreezeCabinetGJFragment.class);
        }
        assertNull(whileDrawingWaits("FreezeCabinetGpsObserver", () -> controller(cabinet).pause().stop().destroy()));
    }

    @Test
    public void carAlarmTabHandlesAndReopensAlarms() {
        CarDescActivity car = detail(open(R.id.twoMenu, CarListActivity.class), 0, CarDescActivity.class);
        View alarms = tab(car, 2, CarBJFragment.class);
        assertAlarms(alarms, HANDLED, PENDING);
        // Tapping the pending row opens the handling dialog; submitting with the default state
        // marks it handled on the server with the note.
        row(alarms, 1).performClick();
        submit(0, "已调整温控");
        String handled = "10110007/冷藏车01-前 已处理 已于 .* 处理。备注：已调整温控";
        waitFor("handled", () -> shown(alarms, 1).matches(handled));
        assertEquals("已处理 已调整温控", handling("10110007"));
        // Reopening the handled alarm through its edit button sets it back to pending with the new
        // note, and it moves first in the list.
        row(alarms, 0).findViewById(R.id.editBtn).performClick();
        submit(R.id.wclRB, "待复查");
        waitFor("reopened", () -> shown(alarms, 0).equals("10110008/冷藏车01-后 待处理 湿度上限75.0%RH"));
        assertEquals("未处理 待复查", handling("10110008"));
        assertAlarms(alarms, "10110008/冷藏车01-后 待处理 湿度上限75.0%RH", handled);
    }

    @Test
    public void cabinetAlarmIsHandledOnlyWhenTheServerTakesIt() {
        FreezeCabinetDescActivity cabinet = detail(open(R.id.threeMenu, FreezeCabinetListActivity.class), 0, FreezeCabinetDescActivity.class);
        View alarms = tab(cabinet, 2, FreezeCabinetBJFragment.class);
        String pending = "10110010/冷冻柜A探头 待处理 温度上限-15.0℃";
        assertAlarms(alarms, pending);
        JsonObject alarm = alarm("10110010");
        // With the alarm removed from the stub state the server refuses the handling, and the row
        // must stay pending.
        StubServer.state().getAsJsonArray("alarms").remove(alarm);
        row(alarms, 0).performClick();
        submit(0, "已关柜门");
        waitFor("refusal", () -> "报警记录不存在".equals(toast()));
        assertAlarms(alarms, pending);
        // Once the alarm is back, the same submission is accepted and both the row and the server
        // show it handled.
        StubServer.state().getAsJsonArray("alarms").add(alarm);
        row(alarms, 0).performClick();
        submit(0, "已关柜门");
        waitFor("handled", () -> shown(alarms, 0).matches("10110010/冷冻柜A探头 已处理 已于 .* 处理。备注：已关柜门"));
        assertEquals("已处理 已关柜门", handling("10110010"));
    }
}
