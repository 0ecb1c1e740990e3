/*
 * Checks the alarm features against the stub server's state: the home tile count, the alarms tab's
 * counts and filters, and handling an alarm with a note. Expected values are never fixed numbers;
 * alarms() recomputes them from StubServer.state() using the same minute-truncated time window the
 * app queries, and each test compares them with the text the screens show. handleAlarm also needs
 * the server to change the very JSON object held from that state, since it reads the new state and
 * note back from it.
 */
package com.norravia.thd.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norravia.thd.R;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.fragment.AlertFragment;
import com.norravia.thd.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class AlarmsTest extends DevicesBase {

    /**
     * One hour in milliseconds; being a long, it keeps products such as 26 * HOUR in long
     * arithmetic.
     */
    static final long HOUR = 3600000;

    /** D10: the home alarm tile counts the group's alarms of the last 24 hours. */
    @Test
    public void homeAlarmCount() {
        MainActivity main = login(USER, PASSWORD);
        String expected = String.valueOf(alarms(24, 0, a -> true).size());
        RecyclerView menu = main.findViewById(R.id.menuList);
        waitFor("alarm tile", () -> {
            // Scans the menu tiles for the one labelled with the alarm text and judges only that
            // tile's number.
            for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
                View tile = row(menu, i);
                if (withText(tile, "报警") != null) return expected.equals(str(tile, R.id.number));
            }
            return false;
        });
        // Guards against a pass where both the tile and the stub data show zero.
        assertTrue(!expected.equals("0"));
    }

    /** D9: the alarms tab counts the last day and filters by state, type, text and window; a window over a day is refused. */
    @Test
    public void alarmsTab() {
        MainActivity main = login(USER, PASSWORD);
        tile(main, "报警").performClick();
        View tab = fragment(main, AlertFragment.class).getView();
        // This 24-hour list is the baseline that every reset to "all" must bring back.
        List<JsonObject> day = alarms(24, 0, a -> true);
        RecyclerView list = rows(tab.findViewById(R.id.list), day.size());
        waitFor("counts", () -> str(tab, R.id.dayCountTv).equals(String.valueOf(day.size())));
        // Both type counts are joined into one string so a single assertion reports the pair.
        assertEquals(alarms(24, 0, type("T")).size() + " " + alarms(24, 0, type("SHT")).size(), str(tab, R.id.wdCountTv) + " " + str(tab, R.id.sdCountTv));

        // Each filter is followed by its reset, which proves that the filter is cleared and not
        // just stacked.
        tab.findViewById(R.id.yclRB).performClick();
        rows(list, alarms(24, 0, a -> "已处理".equals(a.get("alarmState").getAsString())).size());
        tab.findViewById(R.id.allRB).performClick();
        rows(list, day.size());
        tab.findViewById(R.id.subSD).performClick();
        rows(list, alarms(24, 0, type("SHT")).size());
        tab.findViewById(R.id.subAll).performClick();
        rows(list, day.size());

        TextView search = tab.findViewById(R.id.searchBtn);
        search.setText("10110010");
        // The search runs from the keyboard action, not from a button click.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(list, alarms(24, 0, a -> "10110010".equals(a.get("devNum").getAsString())).size());
        // Rows show the device number and name joined by a slash.
        assertEquals("10110010/冷冻柜A探头", str(row(list, 0), R.id.name));
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(list, day.size());

        long now = System.currentTimeMillis();
        tab.findViewById(R.id.pickTimeBtn).performClick();
        // The first pick is the start, the second the end; 26 h to 1 h ago spans 25 hours, so the
        // app refuses it.
        pickTime(new Date(now - 26 * HOUR));
        pickTime(new Date(now - HOUR));
        waitFor("refusal", () -> "开始时间和结束时间间隔不能大于1天".equals(toast()));
        tab.findViewById(R.id.pickTimeBtn).performClick();
        // 23 h to 20 h ago spans 3 hours, which is accepted; the expected rows are alarms(23, 20,
        // ...).
        pickTime(new Date(now - 23 * HOUR));
        pickTime(new Date(now - 20 * HOUR));
        List<JsonObject> window = alarms(23, 20, a -> true);
        rows(list, window.size());
        waitFor("window count", () -> str(tab, R.id.dayCountTv).equals(String.valueOf(window.size())));
        // The first row must match the first matching entry in the stub's alarm array order.
        assertEquals(window.get(0).get("devNum").getAsString() + "/" + window.get(0).get("devName").getAsString(), str(row(list, 0), R.id.name));
    }

    /** D8: handling an alarm needs a note, then marks it handled in the list and on the server. */
    @Test
    public void handleAlarm() {
        MainActivity main = login(USER, PASSWORD);
        tile(main, "报警").performClick();
        View tab = fragment(main, AlertFragment.class).getView();
        RecyclerView list = rows(tab.findViewById(R.id.list), alarms(24, 0, a -> true).size());
        JsonObject alarm = alarms(24, 0, a -> true).get(0);
        assertEquals("待处理", str(row(list, 0), R.id.statusTv));
        row(list, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(alarm.get("devNum").getAsString() + " " + alarm.get("value").getAsString(),
                ((TextView) dialog.findViewById(R.id.devNumberTv)).getText() + " " + ((TextView) dialog.findViewById(R.id.valueTv)).getText());
        dialog.findViewById(R.id.okBtn).performClick();
        // Confirming with an empty note is refused.
        waitFor("refusal", () -> "处理内容不能为空！".equals(toast()));
        ((TextView) dialog.findViewById(R.id.edit)).setText("已通知司机检查冷机");
        dialog.findViewById(R.id.okBtn).performClick();
        waitFor("handled", () -> "已处理".equals(str(row(list, 0), R.id.statusTv)));
        assertTrue(str(row(list, 0), R.id.tipTv).endsWith("备注：已通知司机检查冷机"));
        // Reads the same state object fetched before handling, so the server must have written the
        // state and note into it.
        assertEquals("已处理 已通知司机检查冷机", alarm.get("alarmState").getAsString() + " " + alarm.get("alarmClqk").getAsString());
    }

    /**
     * Keeps alarms whose alarmType equals the given code, such as "T" or "SHT".
     */
    static Predicate<JsonObject> type(String type) {
        return a -> type.equals(a.get("alarmType").getAsString());
    }

    /** The group G001's alarms sent between `from` and `to` hours ago (to the minute, as the app asks), newest first. */
    static List<JsonObject> alarms(int from, int to, Predicate<JsonObject> keep) {
        // Both bounds are cut to the minute. At now 10:37:45 and from = 24, the start becomes
        // yesterday 10:37:00, and the bounds are inclusive.
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        long now = System.currentTimeMillis();
        List<JsonObject> out = new ArrayList<>();
        try {
            long start = minute.parse(minute.format(new Date(now - from * HOUR))).getTime(), end = minute.parse(minute.format(new Date(now - to * HOUR))).getTime();
            // Alarms of other groups are skipped, so the count covers G001 only.
            for (JsonElement e : StubServer.state().getAsJsonArray("alarms")) {
                JsonObject a = e.getAsJsonObject();
                long t = minute.parse(a.get("alarmSendDatetime").getAsString()).getTime();
                if ("G001".equals(a.get("groupCode").getAsString()) && t >= start && t <= end && keep.test(a)) out.add(a);
            }
        } catch (ParseException e) {
            // A bad timestamp fails the test as an AssertionError rather than a checked exception.
            throw new AssertionError(e);
        }
        return out;
    }
}
