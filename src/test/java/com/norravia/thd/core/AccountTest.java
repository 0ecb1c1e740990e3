package com.norravia.thd.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.norravia.thd.App;
import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.LoginActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.ResetPasswordActivity;
import com.norravia.thd.activity.SJSearchActivity;
import com.norravia.thd.activity.SearchTextActivity;
import com.norravia.thd.activity.UserInfoActivity;
import com.norravia.thd.stub.StubServer;
import com.norravia.thd.util.UserLoginUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** C8–C11: the account page, the password change, the app update and the expired token. */
public class AccountTest extends AppBase {

    private UserInfoActivity account(String user) {
        click(login(user, PASSWORD), R.id.userBtn);
        return next(UserInfoActivity.class);
    }

    /** The latest dialog once it shows that text (e.g. a confirm popup's "确定"). */
    private static View inDialog(String text) {
        View[] found = new View[1];
        waitFor("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null
                && (found[0] = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    /** C8: the account page shows the user; switching user ends the login and opens the login screen without auto-login. */
    @Test
    public void accountShowsUserAndSwitches() {
        UserInfoActivity info = account("13800000002");
        assertEquals("13800000002", text(info, R.id.nickTv).getText().toString());
        assertEquals("北辰冷链物流", text(info, R.id.groupName).getText().toString());
        assertEquals("未设置", text(info, R.id.telTv).getText().toString());
        click(info, R.id.changeUserBtn);
        Intent back = nextIntent();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("stop", false));
        assertEquals("", App.token);
        assertNull(UserLoginUtil.getUserInfo());
        assertTrue(info.isFinishing());
    }

    /** C8: logging out (confirmed) forgets the saved login and ends the app. */
    @Test
    public void logoutForgetsAndEnds() {
        UserInfoActivity info = account(USER);
        assertEquals(USER, SPUtils.getInstance("login-page").getString("tel"));
        click(info, R.id.logoutBtn);
        inDialog("确定").performClick();
        assertEquals("", SPUtils.getInstance("login-page").getString("tel"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(info.isFinishing());
    }

    private ResetPasswordActivity resetScreen(UserInfoActivity info, String old, String new1, String new2) {
        click(info, R.id.resetPasswordBtn);
        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        text(reset, R.id.passEdit).setText(old);
        text(reset, R.id.newPassEdit1).setText(new1);
        text(reset, R.id.newPassEdit2).setText(new2);
        click(reset, R.id.saveBtn);
        return reset;
    }

    private static String password() {
        return StubServer.state().getAsJsonArray("users").get(0).getAsJsonObject().get("passWord").getAsString();
    }

    /** C9: a new password given with the right old one is saved and forces a new login, which works with it. */
    @Test
    public void passwordChangeForcesNewLogin() {
        UserInfoActivity info = account(USER);
        ResetPasswordActivity reset = resetScreen(info, PASSWORD, "654321", "654321");
        waitFor("the change", reset::isFinishing);
        assertEquals("654321", password());
        shadowOf(info).receiveResult(new Intent(info, ResetPasswordActivity.class), shadowOf(reset).getResultCode(), null);
        LoginActivity again = next(LoginActivity.class);
        assertEquals("", text(again, R.id.passEdit).getText().toString());
        login(USER, "654321");
    }

    /** C9 refusals: a repeat that differs is refused on the phone, a wrong old password by the server; the password stays. */
    @Test
    public void passwordChangeRefusals() {
        UserInfoActivity info = account(USER);
        ResetPasswordActivity reset = resetScreen(info, PASSWORD, "654321", "654322");
        assertEquals("两次输入的新密码不一样！", toast());
        text(reset, R.id.passEdit).setText("111111");
        text(reset, R.id.newPassEdit2).setText("654321");
        click(reset, R.id.saveBtn);
        waitFor("the server's refusal", () -> "原密码错误".equals(toast()));
        assertFalse(reset.isFinishing());
        assertEquals(PASSWORD, password());
    }

    /** C10: a newer version on the server is offered at start with its notes; agreeing downloads the file its url names. */
    @Test
    public void newerVersionIsOfferedAndDownloaded() {
        login(USER, PASSWORD);
        inDialog(StubServer.state().getAsJsonObject("version").get("remarks").getAsString());
        inDialog("确定").performClick();
        // the stand-in file is no signed package of the app: it arrives, then the app's check refuses it
        waitFor("the downloaded file", () -> "安装包校验失败".equals(toast()));
    }

    /** Waits for the update offer with the server's notes, then declines it. */
    private static void declineOffer() {
        String notes = StubServer.state().getAsJsonObject("version").get("remarks").getAsString();
        waitFor("the update offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), notes) != null);
        dialogClick("取消");
    }

    /** C10: versions compare part by part, so 3.0 is newer than the installed 2.01 at start, on the account page and on the hub. */
    @Test
    public void newerMajorVersionIsOffered() {
        StubServer.state().getAsJsonObject("version").addProperty("version", "3.0");
        MainActivity main = login(USER, PASSWORD);
        declineOffer();
        click(main, R.id.userBtn);
        click(next(UserInfoActivity.class), R.id.checkUpdateBtn);
        declineOffer();
        hub();
        declineOffer();
    }

    /** C10: a forced update on the hub whose file can no longer be fetched is reported and closes the hub. */
    @Test
    public void failedForcedDownloadIsReportedAndCloses() {
        JsonObject version = StubServer.state().getAsJsonObject("version");
        version.addProperty("isForce", 1);
        SJSearchActivity hub = hub();
        View agree = inDialog("确定");
        version.addProperty("file", "thd-2.03.apk");
        agree.performClick();
        waitFor("the hub to close", hub::isFinishing);
        assertTrue(toast().startsWith("异常："));
    }

    /** C10: declining a forced update closes the main screen. */
    @Test
    public void forcedUpdateDeclinedCloses() {
        StubServer.state().getAsJsonObject("version").addProperty("isForce", 1);
        MainActivity main = login(USER, PASSWORD);
        inDialog("取消").performClick();
        assertEquals("该版本包含重要更新！请及时更新!", toast());
        assertTrue(main.isFinishing());
    }

    /**
     * C11: code 1002 to the search screen's observer, which has no check of its own (the woven aspect posts the
     * event), sends the user back to the login screen.
     */
    @Test
    public void expiredTokenSendsBackToLogin() {
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.devSearch);
        SearchTextActivity search = launch(SearchTextActivity.class, nextIntent());
        waitFor("the first suggestions", () -> ((AutoCompleteTextView) search.findViewById(R.id.edit)).getAdapter() != null);
        StubServer.expireTokens();
        text(search, R.id.edit).setText("10110003");
        Intent back = nextIntent();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("stop", false));
        assertEquals("", App.token);
        assertNull(UserLoginUtil.getUserInfo());
        assertTrue(main.isFinishing() && search.isFinishing());
    }
}
