package com.norravia.thd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ReflectUtils;
import com.blankj.utilcode.util.SPUtils;
import com.norravia.thd.activity.DeviceStatusListActivity;
import com.norravia.thd.activity.LoginActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.RecorderDescActivity;
import com.norravia.thd.activity.SJSearchActivity;
import com.norravia.thd.stub.StubServer;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric against the stub server: a fresh server state per test, activities
 * started the way the app starts them, the main looper idled until a result shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppBase {

    public static final String USER = "13800000001";
    public static final String PASSWORD = "123456";

    /** What the user allows when the app asks (the manifest's dangerous permissions), and what installing grants. */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void resetServer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // the installed app is signed, as every installed app is (the start and the update check read it)
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[]{new Signature("3082010a0282010100")};
        installed.signingInfo = new SigningInfo();
        shadowOf(installed.signingInfo).setSignatures(installed.signatures);
        StubServer.reset();
        // the app's SPUtils instances live in a static map across tests: start each test empty
        Map<String, SPUtils> prefs = ReflectUtils.reflect(SPUtils.class).field("SP_UTILS_MAP").get();
        for (SPUtils sp : prefs.values()) sp.clear(true);
        App.token = null;
        App.setUserInfoNull();
    }

    @After
    public void closeActivities() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
    }

    /** Idles the main looper until cond holds (requests run on Rx io threads); fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the replies on their way come in (half a second), then runs the main thread's queued work
     * and the given step while the app's other threads wait to post to it, waits until no thread
     * runs the named worker code, and returns what a thread threw meanwhile (null: nothing).
     */
    public static Throwable whileDrawingWaits(String worker, Runnable then) throws InterruptedException {
        Thread.sleep(500);
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        try {
            synchronized (Looper.getMainLooper().getQueue()) { // a post to the main thread takes the queue's lock
                shadowOf(Looper.getMainLooper()).idle();
                then.run();
            }
            waitFor("the track drawn", () -> Thread.getAllStackTraces().values().stream()
                    .noneMatch(s -> Arrays.toString(s).contains(worker)));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        return crash.get();
    }

    /** Creates, starts and resumes an activity with the given intent (null: a plain one). */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The controller of an activity brought up here, to run what Android would do next (finish, restart, new intent). */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == activity) return (ActivityController<T>) c;
        }
        throw new AssertionError("not brought up by this test: " + activity);
    }

    /** The next intent the app handed to startActivity (any context), waiting for it. */
    public static Intent nextIntent() {
        Intent[] started = new Intent[1];
        waitFor("an activity start", () ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the app to start an activity of that class, then brings it up with the app's intent. */
    public <T extends Activity> T next(Class<T> cls) {
        Intent intent = nextIntent();
        assertNotNull(intent.getComponent());
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    /** Logs in through the login screen as a seeded user and returns the main screen it opens. */
    public MainActivity login(String user, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        text(login, R.id.telEdit).setText(user);
        text(login, R.id.passEdit).setText(password);
        ((CheckBox) login.findViewById(R.id.agreeCheckBox)).setChecked(true);
        click(login, R.id.loginBtn);
        MainActivity main = next(MainActivity.class);
        assertNotNull(App.token);
        return main;
    }

    public static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing this text in the newest open dialog that has one (a popup's entry, a confirm's button). */
    public static void dialogClick(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? withText(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (view != null) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no open dialog shows \"" + text + "\"");
    }

    /** The first view under root (itself included) showing exactly this text, or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The latest toast's text (ToastUtils puts it into the toast's own view). */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        TextView v = t == null || t.getView() == null ? null : t.getView().findViewById(android.R.id.message);
        return v != null ? v.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** The views of a class under root (root included), in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(root)) out.add(cls.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        }
        return out;
    }

    /** Hands an intent the app started to a running activity, as Android does for singleTask (onNewIntent). */
    public void newIntent(Activity activity, Intent intent) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == activity) c.newIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view at a position of a list, scrolled to and laid out. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Pulls a list up for its next page as a swipe does; false when the list takes no more. */
    public static boolean loadMore(RefreshLayout layout) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        boolean started = layout.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return started;
    }

    /** Turns the time picker shown last to a time (to the minute) and confirms it. */
    public static void pickTime(Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        int[] values = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
        List<NumberPicker> pickers = wheels();
        for (int i = 0; i < values.length; i++) pickers.get(i).setValue(values[i]);
        dialogClick("确定");
    }

    /** The recipient's search hub, opened from the login screen's no-login button (agree box ticked). */
    public SJSearchActivity hub() {
        LoginActivity login = launch(LoginActivity.class, null);
        ((CheckBox) login.findViewById(R.id.agreeCheckBox)).setChecked(true);
        click(login, R.id.sjbBtn);
        return next(SJSearchActivity.class);
    }

    /** The home menu tile with this title. */
    public static View tile(MainActivity main, String title) {
        RecyclerView menu = main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            View tile = row(menu, i);
            if (withText(tile, title) != null) return tile;
        }
        throw new AssertionError("no tile " + title);
    }

    /** Opens a device's detail the way a user does: the monitored-device list, searched by its number. */
    public RecorderDescActivity detail(MainActivity main, String devNum) {
        tile(main, "监控设备").performClick();
        DeviceStatusListActivity devices = next(DeviceStatusListActivity.class);
        RecyclerView list = devices.findViewById(R.id.list);
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        TextView search = devices.findViewById(R.id.devSearch);
        search.setText(devNum);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the device's row", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        return next(RecorderDescActivity.class);
    }

    /** The text of the TextView with that id under root. */
    public static String str(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps an entry of an AutoCompleteTextView's dropdown. */
    public static void pick(AutoCompleteTextView edit, int position) {
        edit.showDropDown();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The number wheels of the time picker on top: year, month, day, hour, minute. */
    public static List<NumberPicker> wheels() {
        return views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
    }
}
