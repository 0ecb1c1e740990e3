/*
 * Tests the phone verification dialog and the Bluetooth lock screen under Robolectric, with a stub
 * server and simulated BleLock devices. A phone must be verified by SMS code before the hub opens
 * the lock screen; lockScreen() skips this by saving a phone and setting a fake GPS fix. scan()
 * then lists advertising locks, a tap on a row connects, and open and close commands are checked
 * on the simulated lock and in the server's lock record. settle() lets the screen's delayed steps
 * run between checks.
 */
package com.norravia.thd.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.UtilsTransActivity;
import com.google.gson.JsonObject;
import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.BleLockActivity;
import com.norravia.thd.activity.SJSearchActivity;
import com.norravia.thd.device.BleLock;
import com.norravia.thd.stub.StubServer;
import com.norravia.thd.util.LockSPUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class LockTest extends AppBase {
    /**
     * MAC is the lock the server knows; LABEL is how the list shows that lock's number and name;
     * TEL is a valid phone number.
     */
    static final String MAC = "A4:C1:38:00:00:01", LABEL = "30080001    电子锁01", TEL = "13912345678";

    @Before
    public void forgetPhone() {
        // Clears the stored phone so each test starts unverified.
        LockSPUtil.clearData();
    }

    /** Like waitFor, but the app's timers run too (the lock screen waits 300 ms between frames). */
    static void settle(String what, BooleanSupplier cond) {
        waitFor(what, () -> {
            // Each poll advances the main looper by 100 ms, so delayed callbacks run; plain
            // waitFor would leave them pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.getAsBoolean();
        });
    }

    /** The recipient hub, from the login screen's no-login button (agree box ticked); its update offer declined. */
    @Override
    public SJSearchActivity hub() {
        SJSearchActivity hub = super.hub();
        // The hub shows an update offer, and it is declined so that it does not cover later
        // dialogs.
        waitFor("the update offer", () -> ShadowDialog.getLatestDialog() != null);
        dialogClick("取消");
        return hub;
    }

    static String shown(Activity a, int id) {
        return text(a, id).getText().toString();
    }

    static JsonObject serverLock() {
        return StubServer.state().getAsJsonArray("locks").get(0).getAsJsonObject();
    }

    static void type(ViewGroup input, String code) {
        // Every box is cleared before any is filled, so digits from an earlier attempt cannot mix
        // into the new code; code must have at least as many characters as there are boxes.
        for (int i = 0; i < input.getChildCount(); i++) ((TextView) input.getChildAt(i)).setText("");
        for (int i = 0; i < input.getChildCount(); i++) ((TextView) input.getChildAt(i)).setText(code.substring(i, i + 1));
    }

    @Test
    public void verifiesPhoneBeforeLockScreen() {
        SJSearchActivity hub = hub();
        click(hub, R.id.bleLockBtn);
        assertEquals("请验证手机号", toast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView tel = dialog.findViewById(R.id.telEdit), send = dialog.findViewById(R.id.getVerifyBtn);
        // One number is a digit short and the other starts with 2; both are refused before
        // anything is sent.
        for (String bad : new String[]{"1391234567", "23912345678"}) {
            tel.setText(bad);
            send.performClick();
            assertEquals("手机号格式错误！", toast());
        }
        // The send button stays enabled after a format error.
        assertTrue(send.isEnabled());
        tel.setText(TEL);
        send.performClick();
        waitFor("the code", () -> "获取验证码成功".equals(toast()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.verificationLayout).getVisibility());
        String code = StubServer.state().getAsJsonObject("smsCodes").get(TEL).getAsString();
        ViewGroup input = dialog.findViewById(R.id.verificationCodeInput);
        // The wrong code is the right one plus 1, wrapped to six digits; for example, 999999
        // becomes "000000".
        type(input, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        waitFor("the refusal", () -> "验证失败，请重试".equals(toast()));
        // A failed check stores no phone.
        assertTrue(LockSPUtil.getLockTel().isEmpty());
        type(input, code);
        waitFor("the check", () -> "验证成功".equals(toast()));
        assertEquals(TEL, LockSPUtil.getLockTel());
        assertFalse(dialog.isShowing());
        // Once verified, the same button opens the lock screen with no dialog.
        click(hub, R.id.bleLockBtn);
        next(BleLockActivity.class);
    }

    @Test
    public void codeSendRefusedByServerCanBeRetried() {
        click(hub(), R.id.bleLockBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView tel = dialog.findViewById(R.id.telEdit), send = dialog.findViewById(R.id.getVerifyBtn);
        // The app sends this number, but the server refuses it, so the failure toast differs from
        // the format error.
        tel.setText("1391234567x");
        send.performClick();
        waitFor("the refusal", () -> "获取验证码失败".equals(toast()));
        assertEquals(View.GONE, dialog.findViewById(R.id.verificationLayout).getVisibility());
        assertTrue(send.isEnabled());
        // The server stored no code for the refused number.
        assertFalse(StubServer.state().getAsJsonObject("smsCodes").has("1391234567x"));
    }

    /** The lock screen from the hub with a verified phone, the phone at a known place. */
    BleLockActivity lockScreen() {
        // The saved phone skips the dialog; the fake GPS fix gives the coordinates that the open
        // report must carry later.
        LockSPUtil.saveTel(TEL);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click(hub(), R.id.bleLockBtn);
        return next(BleLockActivity.class);
    }

    @Test
    public void refusedPermissionsCloseLockScreen() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        BleLockActivity a = lockScreen();
        // Both location permissions come back denied (-1) through the permission helper's
        // activity.
        next(UtilsTransActivity.class).onRequestPermissionsResult(1, location, new int[]{-1, -1});
        // Idling the looper lets the denial close the lock screen.
        shadowOf(a.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    /** The list row of the lock with that MAC, or null. */
    static View row(BleLockActivity a, String mac) {
        RecyclerView list = a.findViewById(R.id.devList);
        // Only rows attached to the list are searched, so a lock scrolled off screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (mac.equals(((TextView) list.getChildAt(i).findViewById(R.id.macTV)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    static String label(BleLockActivity a, String mac) {
        View row = row(a, mac);
        return row == null ? null : ((TextView) row.findViewById(R.id.nameTV)).getText().toString();
    }

    /** Bluetooth off at first (the first tap turns it on), the locks advertising, then a scan that lists the registered one under its number and name. */
    static void scan(BleLockActivity a, BleLock... locks) {
        click(a, R.id.searchDevBtn);
        // Bluetooth starts off: the first tap only turns it on, and the locks advertise before the
        // second tap scans.
        assertEquals("蓝牙未开启！将自动开启蓝牙", toast());
        for (BleLock lock : locks) lock.advertise();
        click(a, R.id.searchDevBtn);
        settle("the lock in the list", () -> LABEL.equals(label(a, MAC)));
    }

    @Test
    public void opensAndClosesLock() {
        BleLockActivity a = lockScreen();
        BleLock lock = new BleLock(MAC, "LOCK-0001");
        scan(a, lock);
        row(a, MAC).performClick();
        // A connection shows the lock's state and its battery level of 86.
        settle("the handshake", () -> "已连接".equals(shown(a, R.id.connectStateTV)));
        assertEquals(LABEL, shown(a, R.id.nameTV));
        assertEquals("已关锁", shown(a, R.id.lockStateTV));
        assertEquals("电量：86", shown(a, R.id.dlTV));
        click(a, R.id.openLockBtn);
        // The server's moveFlag becomes "1" once the app reports the open.
        settle("the open report", () -> "1".equals(serverLock().get("moveFlag").getAsString()));
        assertTrue(lock.open);
        assertEquals("已开锁", shown(a, R.id.lockStateTV));
        assertEquals(View.GONE, a.findViewById(R.id.openLockBtn).getVisibility());
        JsonObject rec = serverLock();
        assertEquals("31.2304", rec.get("lat").getAsString());
        assertEquals("121.4737", rec.get("lon").getAsString());
        // The address is the fake fix's coordinates at six decimals.
        assertEquals("31.230400,121.473700", rec.get("address").getAsString());
        assertEquals(TEL, rec.get("phoneNumber").getAsString());
        click(a, R.id.closeLockBtn);
        settle("the close report", () -> "0".equals(serverLock().get("moveFlag").getAsString()) && "关锁成功！".equals(toast()));
        // shut() closes the simulated lock itself, and the screen must update from the lock's own
        // report.
        lock.shut();
        settle("the lock's own report", () -> "已关锁".equals(shown(a, R.id.lockStateTV)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.openLockBtn).getVisibility());
    }

    @Test
    public void relocksALockTheAppLeftOpen() {
        BleLockActivity a = lockScreen();
        // The server says the lock was moved and the lock is open by command, so connecting alone
        // must close it, with no tap.
        serverLock().addProperty("moveFlag", "1");
        BleLock lock = new BleLock(MAC, "LOCK-0001");
        lock.open = lock.byCommand = true;
        scan(a, lock);
        row(a, MAC).performClick();
        settle("the close report", () -> "0".equals(serverLock().get("moveFlag").getAsString()));
        assertFalse(lock.open);
        assertEquals("已关锁", shown(a, R.id.lockStateTV));
        assertEquals(View.VISIBLE, a.findViewById(R.id.openLockBtn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.closeLockBtn).getVisibility());
    }

    /** The list paints its divider in the gap below each lock's row. */
    @Test
    public void dividerFillsTheGapBelowARow() {
        BleLockActivity a = lockScreen();
        scan(a, new BleLock(MAC, "LOCK-0001"));
        // The shadow canvas records every rectangle the list paints.
        Canvas canvas = new Canvas();
        a.findViewById(R.id.devList).draw(canvas);
        int bottom = row(a, MAC).getBottom();
        ShadowCanvas drawn = shadowOf(canvas);
        boolean below = false;
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            // The divider is a rectangle starting exactly at the row's bottom edge and extending
            // below it.
            below |= drawn.getDrawnRect(i).top == bottom && drawn.getDrawnRect(i).bottom > bottom;
        }
        assertTrue(below);
    }

    @Test
    public void refusesUnknownLockAndWrongPassword() {
        BleLockActivity a = lockScreen();
        // Opening before any connection is refused.
        click(a, R.id.openLockBtn);
        assertEquals("请先连接设备", toast());
        BleLock lock = new BleLock(MAC, "LOCK-0001");
        // This lock's password differs from the one the app sends, so its handshake must fail.
        lock.password = "654321";
        String other = "A4:C1:38:00:00:09";
        scan(a, lock, new BleLock(other, "LOCK-0009"));
        // The lock the server does not know is listed under its advertised name only.
        assertEquals("LOCK-0009", label(a, other));
        // Earlier toasts are cleared so that one of them cannot satisfy the next wait.
        ShadowToast.reset();
        row(a, other).performClick();
        settle("the lookup refusal", () -> "获取蓝牙锁信息失败".equals(toast()));
        assertEquals("未连接", shown(a, R.id.connectStateTV));
        row(a, MAC).performClick();
        settle("the password refusal", () -> "验证蓝牙锁密码失败".equals(toast()));
        assertEquals("未连接", shown(a, R.id.connectStateTV));
        click(a, R.id.openLockBtn);
        assertEquals("请先连接设备", toast());
        // Neither refusal opened the lock.
        assertFalse(lock.open);
    }
}
