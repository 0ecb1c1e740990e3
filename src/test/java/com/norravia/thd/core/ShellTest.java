/*
 * Robolectric tests of the main screen after a login. They cover tab switching and back handling,
 * the home counts checked against totals recomputed from StubServer.state(), the tiles and menu
 * entries that start other screens, the scanner and the search screen. No real activity stack
 * runs, so a finished activity's result is handed to the main screen with receiveResult, and
 * started screens are read from the next started intent. The expected counts use only rows of
 * group G001, the group of the seeded USER.
 */
package com.norravia.thd.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.CarListActivity;
import com.norravia.thd.activity.DeviceStatusListActivity;
import com.norravia.thd.activity.ExpireListActivity;
import com.norravia.thd.activity.FreezeCabinetListActivity;
import com.norravia.thd.activity.IncubatorListActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.MyCollectionActivity;
import com.norravia.thd.activity.QrCodeScanActivity;
import com.norravia.thd.activity.RecorderDescActivity;
import com.norravia.thd.activity.RoomListActivity;
import com.norravia.thd.activity.SearchTextActivity;
import com.norravia.thd.activity.UserInfoActivity;
import com.norravia.thd.event.DevCollectionEvent;
import com.norravia.thd.fragment.AlertFragment;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.fragment.HomeFragment;
import com.norravia.thd.fragment.OrderMainFragment;
import com.norravia.thd.fragment.PrintFragment;
import com.norravia.thd.stub.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Predicate;

/** C4–C7: the main shell, the home screen, the scan and the device search. */
public class ShellTest extends AppBase {

    /** C4: the tabs switch the page shown; the print hand-over lands on the print tab, back leads to the device, then double back exits. */
    @Test
    public void tabsSwitchAndPrintHandOver() {
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.tabAlert);
        assertShown(main, AlertFragment.class);
        click(main, R.id.tabOrder);
        assertShown(main, OrderMainFragment.class);
        click(main, R.id.tabHome);
        assertShown(main, HomeFragment.class);
        RecorderDescActivity.QueryParamData device = new RecorderDescActivity.QueryParamData();
        device.devNum = "10110001";
        // Delivered as a new intent to the running main screen: the device in queryData, with tab
        // and index 3 selecting the print page.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(main, MainActivity.class)
                .putExtra("queryData", device).putExtra("tab", true).putExtra("index", 3));
        shadowOf(main.getMainLooper()).idle();
        PrintFragment print = assertShown(main, PrintFragment.class);
        assertEquals("10110001", print.getQueryParamData().devNum);
        // The first back after the hand-over returns to the device's detail screen with its
        // number, instead of starting the exit countdown.
        main.onBackPressed();
        Intent back = nextIntent();
        assertEquals(RecorderDescActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("10110001", back.getStringExtra("devNum"));
        // The second back only warns, and the screen finishes only on the third.
        main.onBackPressed();
        assertEquals("再按一次退出程序", toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T assertShown(MainActivity main, Class<T> shown) {
        T page = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment) {
                // Every BaseFragment except the expected class must be hidden, and that class must
                // be visible; the message names the fragment that fails.
                assertEquals(f.getClass().getSimpleName(), f.getClass() != shown, f.isHidden());
                // Returns the shown page, or null when no fragment of that class exists. Fragments
                // that are not BaseFragments are ignored.
                page = f.getClass() == shown ? (T) f : page;
            }
        }
        return page;
    }

    /**
     * C5: the home screen shows what the server computed from the group's data, the followed count follows the
     * device screen's follow event, and each tile and menu entry opens its screen.
     */
    @Test
    public void homeShowsCountsAndOpensScreens() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        // The moment 24 hours ago with its seconds set to zero: the first 17 characters keep the
        // format up to the minute's colon, so …12:34:56 becomes …12:34:00.
        String dayAgo = f.format(new Date(now - 86400000L)).substring(0, 17) + "00";
        int expired = 0, soon = 0;
        for (JsonElement d : StubServer.state().getAsJsonArray("devices")) {
            // endDate is parsed in the device's default zone, the same as new Date, so it compares
            // directly with now.
            long end = f.parse(d.getAsJsonObject().get("endDate").getAsString()).getTime();
            expired += g1(d) && end < now ? 1 : 0;
            // 30 * 86400000L is 2,592,000,000 ms, more than an int holds, hence the long. The
            // window is inclusive on both ends, and an end date already past counts as expired,
            // not soon.
            soon += g1(d) && end >= now && end <= now + 30 * 86400000L ? 1 : 0;
        }
        // Counts devices whose focuse array holds the number 1.
        int followed = count("devices", d -> d.getAsJsonArray("focuse").contains(new JsonPrimitive(1)));
        String expected = count("boxes", d -> true) + " " + count("cars", d -> true) + " " + count("cabinets", d -> true) + " "
                + count("rooms", d -> true) + " " + count("devices", d -> true) + " " + count("orders", d -> true) + " "
                + count("alarms", a -> a.get("alarmSendDatetime").getAsString().compareTo(dayAgo) >= 0) + " " + expired + "/" + soon + " "
                + count("devices", d -> d.get("lock").getAsBoolean()) + " " + followed;
        // The screen's values joined in the same order and with the same separators as expected; a
        // missing menu entry shows as "-" and so fails the match.
        waitFor("the counts " + expected, () -> expected.equals(text(main, R.id.oneTv).getText() + " " + text(main, R.id.twoTv).getText() + " "
                + text(main, R.id.threeTv).getText() + " " + text(main, R.id.fourTv).getText() + " " + number(main, "监控设备") + " "
                + number(main, "冷链订单追踪") + " " + number(main, "报警") + " " + number(main, "服务到期") + " "
                + number(main, "智能开锁") + " " + text(main, R.id.collCountTv).getText()));
        EventBus.getDefault().post(new DevCollectionEvent(true));
        // Checked with no looper idle after the post, so the count must already have changed when
        // post returns.
        assertEquals(String.valueOf(followed + 1), text(main, R.id.collCountTv).getText().toString());
        int[] tiles = {R.id.oneMenu, R.id.twoMenu, R.id.threeMenu, R.id.fourMenu, R.id.homeCollBg, R.id.userBtn};
        Class<?>[] screens = {IncubatorListActivity.class, CarListActivity.class, FreezeCabinetListActivity.class,
                RoomListActivity.class, MyCollectionActivity.class, UserInfoActivity.class};
        // tiles and screens are parallel arrays; each click must start the screen at the same
        // index.
        for (int i = 0; i < tiles.length; i++) {
            click(main, tiles[i]);
            assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
        }
        String[] entries = {"监控设备", "服务到期", "智能开锁", "账户管理"};
        screens = new Class<?>[]{DeviceStatusListActivity.class, ExpireListActivity.class, DeviceStatusListActivity.class, UserInfoActivity.class};
        for (int i = 0; i < entries.length; i++) {
            menu(main, entries[i]).performClick();
            Intent started = nextIntent();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Both 监控设备 and 智能开锁 open DeviceStatusListActivity; only the lock entry, index 2, sets
            // form_lock.
            assertEquals(i == 2, started.getBooleanExtra("form_lock", false));
        }
        // 报警 and 冷链订单追踪 start no activity; they switch the main screen's tab, checked after
        // idling.
        menu(main, "报警").performClick();
        shadowOf(main.getMainLooper()).idle();
        assertShown(main, AlertFragment.class);
        menu(main, "冷链订单追踪").performClick();
        shadowOf(main.getMainLooper()).idle();
        assertShown(main, OrderMainFragment.class);
    }

    private static boolean g1(JsonElement o) {
        // getAsString would throw if a row had no groupCode, so every stub row of these kinds is
        // expected to carry one.
        return "G001".equals(o.getAsJsonObject().get("groupCode").getAsString());
    }

    /**
     * kind names a top-level array of the stub state; only G001 rows that keep accepts are
     * counted, so a keep of d -> true gives the group's total.
     */
    private static int count(String kind, Predicate<JsonObject> keep) {
        int n = 0;
        for (JsonElement o : StubServer.state().getAsJsonArray(kind)) {
            n += g1(o) && keep.test(o.getAsJsonObject()) ? 1 : 0;
        }
        return n;
    }

    /** The home menu entry with that title (the list laid out tall enough to hold every entry). */
    private static View menu(Activity main, String title) {
        RecyclerView list = main.findViewById(R.id.menuList);
        // Measuring and laying out at 720 × 2000 px makes the RecyclerView create a child for each
        // entry that fits, so they can be searched by title without scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Null when no laid-out child has the title, as for a user whose menu lacks the entry.
        return null;
    }

    private static CharSequence number(Activity main, String title) {
        View entry = menu(main, title);
        // "-" for an absent entry, so the joined counts differ from expected instead of throwing.
        return entry == null ? "-" : ((TextView) entry.findViewById(R.id.number)).getText();
    }

    /** C5: a group without cabinets and rooms gets those tiles as "not available", opening nothing; a user without the lock and account flags gets the four first entries. */
    @Test
    public void homeHidesWhatTheUserLacks() {
        // This user's group has no cabinets or rooms: the third tile shows its image instead of a
        // count, the fourth count stays empty, and clicking either starts nothing.
        MainActivity main = login("13900000001", PASSWORD);
        waitFor("the counts", () -> text(main, R.id.oneTv).length() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.threeIv).getVisibility());
        assertEquals("", text(main, R.id.fourTv).getText().toString());
        click(main, R.id.threeMenu);
        click(main, R.id.fourMenu);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        MainActivity other = login("13800000002", PASSWORD);
        // A user without the lock and account flags gets a four-entry menu.
        assertEquals(4, ((RecyclerView) other.findViewById(R.id.menuList)).getAdapter().getItemCount());
    }

    /** C6: the scan button opens the scanner; the code it reads opens the device list for that code. */
    @Test
    public void scannedCodeOpensDeviceList() {
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.mainIv);
        Intent scanning = nextIntent();
        // Launched with the intent the main screen produced, so the result below can be matched to
        // that request.
        QrCodeScanActivity scan = launch(QrCodeScanActivity.class, scanning);
        // Feeding a code straight to the scan callback finishes the scanner with a result, with no
        // camera involved.
        scan.onScanQRCodeSuccess("861100000000003");
        assertTrue(scan.isFinishing());
        // Hands the scanner's result code and intent to the main screen as its activity result,
        // which then starts the device list with the code as "dev".
        shadowOf(main).receiveResult(scanning, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        Intent list = nextIntent();
        assertEquals(DeviceStatusListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("861100000000003", list.getStringExtra("dev"));
    }

    /** C6: a refused camera permission closes the scanner. */
    @Test
    public void refusedCameraClosesScanner() {
        // With CAMERA denied, launching the scanner makes the app start a permission-request
        // activity, whose class is read from that intent.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        QrCodeScanActivity scan = launch(QrCodeScanActivity.class, null);
        Intent asking = nextIntent();
        Activity permission = launch(classOf(asking), asking);
        // -1 is PackageManager.PERMISSION_DENIED, so this reports the camera as refused.
        permission.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        shadowOf(scan.getMainLooper()).idle();
        assertTrue(scan.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) {
        try {
            // The class named by the started intent, so the test can launch whatever activity the
            // permission request opened.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** C7: five typed characters bring the server's suggestions; the one picked is searched and opens the device list. */
    @Test
    public void searchSuggestsAndOpensDeviceList() {
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.devSearch);
        Intent searching = nextIntent();
        SearchTextActivity search = launch(SearchTextActivity.class, searching);
        AutoCompleteTextView edit = search.findViewById(R.id.edit);
        // The screen fills the adapter once on start; that first adapter is kept so the reply to
        // the typed text can be told apart by identity.
        waitFor("the first suggestions", () -> edit.getAdapter() != null);
        ListAdapter first = edit.getAdapter();
        edit.setText("冷藏车01");
        waitFor("the suggestions for the text", () -> edit.getAdapter() != first);
        assertEquals(2, edit.getAdapter().getCount());
        // The second suggestion; after picking it and searching, the list is opened for the part
        // before the first slash.
        assertEquals("10110008/861100000000008/冷藏车01-后", edit.getAdapter().getItem(1));
        // Called directly with no parent or view; position 1 selects the second suggestion.
        edit.getOnItemClickListener().onItemClick(null, null, 1, 1);
        click(search, R.id.searchBtn);
        assertTrue(search.isFinishing());
        // The search screen's result goes to the main screen, which starts the device list with
        // the picked device's number as "dev".
        shadowOf(main).receiveResult(searching, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Intent list = nextIntent();
        assertEquals(DeviceStatusListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("10110008", list.getStringExtra("dev"));
    }
}
