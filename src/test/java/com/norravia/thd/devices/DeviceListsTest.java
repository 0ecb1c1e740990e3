/*
 * Drives the device list screens after login: incubators, the device status list, smart unlock,
 * followed devices and service expiry. Each test checks the server-fed counts, a first page of 10
 * rows followed by the remainder, filters, search, and the intents that rows and buttons start.
 * Lock commands and follows are confirmed in StubServer.state() through the helpers at the end,
 * which read the "lockCmds" array and a device's "focuse" array.
 */
package com.norravia.thd.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.norravia.thd.R;
import com.norravia.thd.activity.DeviceStatusListActivity;
import com.norravia.thd.activity.ExpireListActivity;
import com.norravia.thd.activity.IncubatorListActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.MyCollectionActivity;
import com.norravia.thd.activity.QrCodeScanActivity;
import com.norravia.thd.activity.RecorderDescActivity;
import com.norravia.thd.fragment.recorder.RecorderWDFragment;
import com.norravia.thd.stub.StubServer;
import com.norravia.thd.view.CheckTitle;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public class DeviceListsTest extends DevicesBase {

    /** D1: counts and rows from the server, the second page, search; a row opens its monitor's detail. */
    @Test
    public void incubators() {
        MainActivity main = login(USER, PASSWORD);
        // Waits for the home counts to fill before opening the incubator menu.
        waitFor("home counts", () -> text(main, R.id.oneTv).length() > 0);
        click(main, R.id.oneMenu);
        IncubatorListActivity boxes = next(IncubatorListActivity.class);
        // The first page holds 10 of the 12 incubators given by the counts.
        RecyclerView list = rows(boxes.findViewById(R.id.list), 10);
        waitFor("counts", () -> text(boxes, R.id.bwxTv).length() > 0);
        assertEquals("12 6 5", text(boxes, R.id.bwxTv).getText() + " " + text(boxes, R.id.devTv).getText() + " " + text(boxes, R.id.jkTv).getText());
        // The first load-more brings the remaining 2 rows; the second is expected to report false
        // once all 12 are shown.
        assertTrue(loadMore(boxes.findViewById(R.id.refreshLayout)));
        rows(list, 12);
        assertFalse(loadMore(boxes.findViewById(R.id.refreshLayout)));

        TextView q = text(boxes, R.id.boxNameTv);
        q.setText("保温箱05");
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(list, 1);
        assertEquals("BWX005 10110005", str(row(list, 0), R.id.boxNum) + " " + str(row(list, 0), R.id.jlyNum));
        row(list, 0).performClick();
        // A row click starts the detail screen with the monitor's devNum and imei extras.
        Intent detail = nextIntent();
        assertEquals(RecorderDescActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("10110005 861100000000005", detail.getStringExtra("devNum") + " " + detail.getStringExtra("imei"));

        // BWX007 still lists a row, but its click is refused with a toast instead of opening a
        // detail.
        q.setText("BWX007");
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(list, 1);
        row(list, 0).performClick();
        waitFor("refusal", () -> "没有对应的监控仪！".equals(toast()));
    }

    /** D2: chips with counts filter the list; a typed and a scanned number filter it; a row opens the detail. */
    @Test
    public void deviceStatusList() {
        MainActivity main = login(USER, PASSWORD);
        tile(main, "监控设备").performClick();
        DeviceStatusListActivity devices = next(DeviceStatusListActivity.class);
        RecyclerView list = rows(devices.findViewById(R.id.list), 10);
        // Each CheckTitle chip shows its count in child 1.
        CheckTitle all = devices.findViewById(R.id.rbAll), on = devices.findViewById(R.id.rbJKZ), off = devices.findViewById(R.id.rbWJK);
        waitFor("chip counts", () -> ((TextView) all.getChildAt(1)).length() > 0);
        // 15 in total splits into 12 monitored and 3 unmonitored.
        assertEquals("15 12 3", ((TextView) all.getChildAt(1)).getText() + " " + ((TextView) on.getChildAt(1)).getText() + " " + ((TextView) off.getChildAt(1)).getText());
        assertTrue(loadMore(devices.findViewById(R.id.refreshLayout)));
        rows(list, 15);
        off.performClick();
        rows(list, 3);
        for (int i = 0; i < 3; i++) assertEquals("未监控", str(row(list, i), R.id.stateTv));
        on.performClick();
        // The monitored filter shows only the first page, 10 of its 12.
        rows(list, 10);

        // Going back to all restarts paging at 10 rows.
        all.performClick();
        rows(list, 10);
        TextView search = text(devices, R.id.devSearch);
        search.setText("10110007");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(list, 1);
        assertEquals("冷藏车01-前", str(row(list, 0), R.id.devNameTv));

        click(devices, R.id.devSM);
        Intent scan = nextIntent();
        assertEquals(QrCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result is injected directly; the scanned code is an IMEI, and the list narrows
        // to device 10110013.
        shadowOf(devices).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "861100000000013"));
        waitFor("scanned device", () -> list.getAdapter().getItemCount() == 1 && "10110013".equals(str(row(list, 0), R.id.devNumTv)));
        row(list, 0).performClick();
        Intent detail = nextIntent();
        assertEquals(RecorderDescActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("10110013", detail.getStringExtra("devNum"));
        assertTrue(detail.getStringExtra("time").length() > 0);
    }

    /** D3: in smart-unlock mode a row's switch confirms, then sends 40 (open) and 41 (close) for that device. */
    @Test
    public void smartUnlock() {
        MainActivity main = login(USER, PASSWORD);
        tile(main, "智能开锁").performClick();
        DeviceStatusListActivity locks = next(DeviceStatusListActivity.class);
        // The smart-unlock mode lists 3 rows.
        RecyclerView list = rows(locks.findViewById(R.id.list), 3);
        View first = row(list, 0);
        Switch lock = first.findViewById(R.id.lockSwitch);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        confirm("确定要开锁吗？");
        waitFor("open command", () -> commands().size() == 1);
        // Commands read back as "devNum imei cmd_value": 40 opens, 41 closes.
        assertEquals("10110005 861100000000005 40", command(0));
        waitFor("server answer", () -> "操作成功".equals(toast()));

        lock.performClick();
        confirm("确定要关锁吗？");
        waitFor("close command", () -> commands().size() == 2);
        assertEquals("10110005 861100000000005 41", command(1));
        // A cancelled confirmation must send nothing, checked after a full second of looper time.
        lock.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, commands().size());
        // A row click in this mode starts no activity.
        row(list, 1).performClick();
        assertEquals(null, shadowOf(locks).getNextStartedActivity());
    }

    /** D4: the followed devices; following one from its detail adds it to the list and the home count. */
    @Test
    public void favourites() {
        MainActivity main = login(USER, PASSWORD);
        // Three devices are followed before the test changes anything.
        waitFor("followed count", () -> "3".equals(text(main, R.id.collCountTv).getText().toString()));
        click(main, R.id.homeCollBg);
        MyCollectionActivity mine = next(MyCollectionActivity.class);
        RecyclerView list = rows(mine.findViewById(R.id.list), 3);
        assertEquals("10110001 10110002 10110007", str(row(list, 0), R.id.devNumTv) + " " + str(row(list, 1), R.id.devNumTv) + " " + str(row(list, 2), R.id.devNumTv));

        RecorderDescActivity detail = detail(main, "10110003");
        View data = fragment(detail, RecorderWDFragment.class).getView();
        waitFor("header", () -> str(data, R.id.devNumberTv).equals("10110003"));
        data.findViewById(R.id.gzIv).performClick();
        // Following from the detail must also raise the home count to 4.
        waitFor("followed", () -> "4".equals(text(main, R.id.collCountTv).getText().toString()));
        // The value 1 is the same one favouritesPage adds to mark a device as followed.
        assertTrue(followers("10110003").contains(new JsonPrimitive(1)));
        click(main, R.id.homeCollBg);
        rows(next(MyCollectionActivity.class).findViewById(R.id.list), 4);
    }

    /** D4 paging: more than a page of followed devices loads page 1, then page 2, without repeats. */
    @Test
    public void favouritesPage() {
        // Every G001 device gets 1 in its focuse array before login, so the first load already
        // sees more than a page.
        for (JsonElement d : StubServer.state().getAsJsonArray("devices")) {
            if ("G001".equals(d.getAsJsonObject().get("groupCode").getAsString()) && !followers(d.getAsJsonObject().get("devNum").getAsString()).contains(new JsonPrimitive(1))) {
                d.getAsJsonObject().getAsJsonArray("focuse").add(1);
            }
        }
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.homeCollBg);
        MyCollectionActivity mine = next(MyCollectionActivity.class);
        RecyclerView list = rows(mine.findViewById(R.id.list), 10);
        assertTrue(loadMore(mine.findViewById(R.id.refreshLayout)));
        rows(list, 15);
        // 15 distinct numbers over 15 rows prove that page 2 repeated none of page 1.
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 15; i++) seen.add(str(row(list, i), R.id.devNumTv));
        assertEquals(15, seen.size());
    }

    /** D5: all / expired / expiring show their counts and rows. */
    @Test
    public void serviceExpiry() {
        MainActivity main = login(USER, PASSWORD);
        tile(main, "服务到期").performClick();
        ExpireListActivity expiry = next(ExpireListActivity.class);
        RecyclerView list = rows(expiry.findViewById(R.id.list), 10);
        // Chip text is the label, a newline and the count.
        waitFor("counts", () -> text(expiry, R.id.rbAll).getText().toString().equals("全部\n15"));
        assertEquals("已到期\n2", text(expiry, R.id.rbExpire).getText().toString());
        assertEquals("即将到期\n2", text(expiry, R.id.rbWillExpire).getText().toString());
        RefreshLayout refresh = expiry.findViewById(R.id.refreshLayout);
        assertTrue(loadMore(refresh));
        rows(list, 15);
        click(expiry, R.id.rbExpire);
        rows(list, 2);
        // The name view of these rows shows the device number.
        assertEquals("10110013 10110014", str(row(list, 0), R.id.name) + " " + str(row(list, 1), R.id.name));
        click(expiry, R.id.rbWillExpire);
        rows(list, 2);
        assertEquals("10110006 10110011", str(row(list, 0), R.id.name) + " " + str(row(list, 1), R.id.name));
    }

    /**
     * Checks that the latest dialog shows the message, then presses its positive button.
     */
    static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(withText(dialog.getWindow().getDecorView(), message) != null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns an empty array while the stub has no lockCmds yet, so size() reads 0; the empty
     * array is not stored in the state.
     */
    static JsonArray commands() {
        JsonArray a = StubServer.state().getAsJsonArray("lockCmds");
        return a == null ? new JsonArray() : a;
    }

    /**
     * Formats command i as "devNum imei cmd_value" for one-string comparisons.
     */
    static String command(int i) {
        JsonObject c = commands().get(i).getAsJsonObject();
        return c.get("devNum").getAsString() + " " + c.get("imei").getAsString() + " " + c.get("cmd_value").getAsInt();
    }

    /**
     * Returns the device's focuse array, to which the tests add the value 1 and in which they look
     * it up.
     */
    static JsonArray followers(String devNum) {
        return device(devNum).getAsJsonArray("focuse");
    }
}
