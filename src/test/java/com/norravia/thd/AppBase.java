package com.norravia.thd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.norravia.thd.activity.LoginActivity;
import com.norravia.thd.activity.MainActivity;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric against the stub server: a fresh server state per test, activities
 * started the way the app starts them, the main looper idled until a result shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppBase {

    public static final String USER = "13800000001";
    public static final String PASSWORD = "123456";

    /** What the user allows when the app asks (the manifest's dangerous permissions). */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void resetServer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        StubServer.reset();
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

    /** Creates, starts and resumes an activity with the given intent (null: a plain one). */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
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
        // Blankj's SPUtils keeps its preferences across tests of a sandbox: the box may be ticked already.
        if (!((CheckBox) login.findViewById(R.id.agreeCheckBox)).isChecked()) login.findViewById(R.id.agreeCheckBox).performClick();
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

    /** The latest toast's text, also when it is shown as a view (Blankj's ToastUtils). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        List<TextView> texts = toast == null || toast.getView() == null ? new ArrayList<>() : views(toast.getView(), TextView.class);
        return texts.isEmpty() ? ShadowToast.getTextOfLatestToast() : texts.get(0).getText().toString();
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

    /** The first view under root that shows exactly this text, or null. */
    public static TextView findText(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    /** Clicks the view showing this text in the dialog shown last. */
    public static void clickInDialog(String text) {
        TextView view = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        List<NumberPicker> pickers = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
        for (int i = 0; i < values.length; i++) pickers.get(i).setValue(values[i]);
        clickInDialog("确定");
    }
}
