package com.norravia.thd.vehicles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.TextureMapView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norravia.thd.R;
import com.norravia.thd.activity.CarDescActivity;
import com.norravia.thd.activity.CarListActivity;
import com.norravia.thd.activity.FreezeCabinetDescActivity;
import com.norravia.thd.activity.FreezeCabinetListActivity;
import com.norravia.thd.activity.RoomDescActivity;
import com.norravia.thd.activity.RoomListActivity;
import com.norravia.thd.fragment.car.CarBJFragment;
import com.norravia.thd.fragment.car.CarGJFragment;
import com.norravia.thd.fragment.car.CarQXTFragment;
import com.norravia.thd.fragment.freeze.FreezeCabinetBJFragment;
import com.norravia.thd.fragment.freeze.FreezeCabinetGJFragment;
import com.norravia.thd.fragment.freeze.FreezeCabinetQXTFragment;
import com.norravia.thd.fragment.room.RoomBJFragment;
import com.norravia.thd.fragment.room.RoomQXTFragment;
import com.norravia.thd.stub.StubServer;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AssetDetailTest extends VehicleBase {
    static final String HANDLED = "10110008/冷藏车01-后 已处理 已于 .* 处理。备注：车门已关闭", PENDING = "10110007/冷藏车01-前 待处理 温度下限2.0℃";

    /** The track points of the devices in [from, to], oldest first. */
    static List<JsonObject> track(String from, String to, String... devNums) {
        List<JsonObject> points = new ArrayList<>();
        for (String devNum : devNums) {
            for (JsonElement d : StubServer.state().getAsJsonArray("devices")) {
                if (!devNum.equals(d.getAsJsonObject().get("devNum").getAsString())) continue;
                for (JsonElement p : d.getAsJsonObject().getAsJsonArray("track")) {
                    String t = p.getAsJsonObject().get("upTime").getAsString();
                    if (t.compareTo(from) >= 0 && t.compareTo(to) <= 0) points.add(p.getAsJsonObject());
                }
            }
        }
        points.sort((a, b) -> a.get("upTime").getAsString().compareTo(b.get("upTime").getAsString()));
        return points;
    }

    /** The map shows one marker per point, in order. */
    static void assertMarkers(View tab, List<JsonObject> points) {
        BaiduMap map = ((TextureMapView) tab.findViewById(R.id.map)).getMap();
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
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : wd.getData().getDataSets()) {
            for (Entry e : set.getValues()) max = Math.max(max, e.getY());
        }
        assertEquals(String.format(Locale.US, "%.1f℃", max), str(tab, R.id.maxTv));
    }

    static void assertAlarms(View tab, String... rows) {
        waitForEnd(tab);
        assertEquals(rows.length, rows(tab).getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            View row = row(tab, i);
            String shown = str(row, R.id.name) + " " + str(row, R.id.statusTv) + " " + str(row, R.id.tipTv);
            assertTrue(shown, shown.matches(rows[i]));
        }
    }

    @Test
    public void carDetailDrawsCurvesAlarmsAndTrack() {
        CarDescActivity car = detail(open(R.id.twoMenu, CarListActivity.class), 0, CarDescActivity.class);
        assertCurves(tab(car, 1, CarQXTFragment.class), 2);
        View alarms = tab(car, 2, CarBJFragment.class);
        assertAlarms(alarms, HANDLED, PENDING);
        assertEquals(View.VISIBLE, row(alarms, 0).findViewById(R.id.editBtn).getVisibility());
        assertEquals(View.GONE, row(alarms, 1).findViewById(R.id.editBtn).getVisibility());
        assertMarkers(tab(car, 3, CarGJFragment.class), track("", "9", "10110007", "10110008"));
    }

    @Test
    public void cabinetDetailDrawsCurvesAlarmAndLocation() {
        FreezeCabinetDescActivity cabinet = detail(open(R.id.threeMenu, FreezeCabinetListActivity.class), 0, FreezeCabinetDescActivity.class);
        assertCurves(tab(cabinet, 1, FreezeCabinetQXTFragment.class), 1);
        assertAlarms(tab(cabinet, 2, FreezeCabinetBJFragment.class), "10110010/冷冻柜A探头 待处理 温度上限-15.0℃");
        assertMarkers(tab(cabinet, 3, FreezeCabinetGJFragment.class), track("", "9", "10110010"));
    }

    @Test
    public void roomDetailDrawsCurvesAndFindsAlarmsOfAWiderWindow() {
        RoomDescActivity room = detail(open(R.id.fourMenu, RoomListActivity.class), 0, RoomDescActivity.class);
        assertCurves(tab(room, 1, RoomQXTFragment.class), 2);
        View alarms = tab(room, 2, RoomBJFragment.class);
        assertAlarms(alarms);
        alarms.findViewById(R.id.pickTimeBtn).performClick();
        pick(hoursFromNow(-48));
        pick(hoursFromNow(0));
        assertAlarms(alarms, "10110012/1号冷库-东 已处理 已于 .* 处理。备注：已开启加湿");
    }

    @Test
    public void alarmTabFiltersByStateAndType() {
        CarDescActivity car = detail(open(R.id.twoMenu, CarListActivity.class), 0, CarDescActivity.class);
        View alarms = tab(car, 2, CarBJFragment.class);
        assertAlarms(alarms, HANDLED, PENDING);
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
    }

    @Test
    public void timeWindowRefusesFutureAndReversedPicksAndRedrawsTheTrack() {
        CarDescActivity car = detail(open(R.id.twoMenu, CarListActivity.class), 0, CarDescActivity.class);
        View track = tab(car, 3, CarGJFragment.class);
        assertMarkers(track, track("", "9", "10110007", "10110008"));
        View button = track.findViewById(R.id.pickTimeBtn);
        button.performClick();
        pick(hoursFromNow(30));
        assertEquals("不能选择未来时间", toast());
        button.performClick();
        pick(hoursFromNow(-10));
        pick(hoursFromNow(-11));
        assertEquals("结束时间不能小于开始时间", toast());
        button.performClick();
        Calendar from = hoursFromNow(-10), to = hoursFromNow(-1);
        pick(from);
        pick(to);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        assertMarkers(track, track(f.format(from.getTime()), f.format(to.getTime()), "10110007", "10110008"));
    }
}
