package com.norravia.thd.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.norravia.thd.App;
import com.norravia.thd.AppBase;
import com.norravia.thd.R;
import com.norravia.thd.activity.LoginActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.WebNormalActivity;
import com.norravia.thd.activity.WelcomeActivity;
import com.norravia.thd.http.Urls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** C1–C3: the launcher, the first-run consent, the legal pages and the login. */
public class StartTest extends AppBase {

    /** C1: the first start asks for consent; agreeing goes on to login, and the next start skips the question. */
    @Test
    public void firstStartAsksConsentOnce() {
        launch(WelcomeActivity.class, null);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.okBtn).performClick();
        next(LoginActivity.class);
        launch(WelcomeActivity.class, null);
        next(LoginActivity.class);
        assertSame(consent, ShadowDialog.getLatestDialog());
    }

    /** C1: refusing the consent ends the app; nothing is kept, so the next start asks again. */
    @Test
    public void refusingConsentEndsApp() {
        launch(WelcomeActivity.class, null);
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.cancelBtn).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        launch(WelcomeActivity.class, null);
        assertNotSame(consent, ShadowDialog.getLatestDialog());
    }

    /** C2: the agreement link of the consent and the privacy link of the login screen open their pages. */
    @Test
    public void legalLinksOpenTheirPages() {
        launch(WelcomeActivity.class, null);
        Dialog consent = ShadowDialog.getLatestDialog();
        TextView tv = consent.findViewById(R.id.tv);
        ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class)[0].onClick(tv);
        assertPage(next(WebNormalActivity.class), "Protocol.html");
        consent.findViewById(R.id.okBtn).performClick();
        click(next(LoginActivity.class), R.id.yszcBtn);
        assertPage(next(WebNormalActivity.class), "Private.html");
    }

    private static void assertPage(WebNormalActivity page, String file) {
        assertEquals(Urls.BASE_PRIVACY_URL + "updateApp/privacyStatement/common/" + file,
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** C3: a login with remember and auto-login ticked keeps the user; the next start logs in by itself, one after logout does not. */
    @Test
    public void loginIsRememberedAndRestored() {
        LoginActivity login = launch(LoginActivity.class, null);
        text(login, R.id.telEdit).setText(USER);
        text(login, R.id.passEdit).setText(PASSWORD);
        click(login, R.id.passCheckBox);
        click(login, R.id.loginCheckBox);
        click(login, R.id.agreeCheckBox);
        click(login, R.id.loginBtn);
        next(MainActivity.class);
        assertEquals("G001", App.getUserInfo().groupCode);
        App.token = null;
        launch(LoginActivity.class, null);
        next(MainActivity.class);
        assertNotNull(App.token);
        LoginActivity stopped = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("stop", true));
        assertEquals(PASSWORD, text(stopped, R.id.passEdit).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** C3: a login with the remember-password box unticked keeps no password on the phone. */
    @Test
    public void loginWithoutRememberKeepsNoPassword() {
        login(USER, PASSWORD);
        assertEquals("", SPUtils.getInstance("login-page").getString("pass"));
    }

    /** C3 refusals: an unticked agree box and an empty password send nothing; a wrong password shows the server's message. */
    @Test
    public void loginRefusals() {
        LoginActivity login = launch(LoginActivity.class, null);
        text(login, R.id.telEdit).setText(USER);
        text(login, R.id.passEdit).setText("654321");
        click(login, R.id.loginBtn);
        assertEquals("请先同意用户协议和隐私政策", toast());
        click(login, R.id.agreeCheckBox);
        click(login, R.id.loginBtn);
        waitFor("the server's refusal", () -> "用户名或密码错误".equals(toast()));
        text(login, R.id.passEdit).setText(" ");
        click(login, R.id.loginBtn);
        assertEquals("密码不能为空！", toast());
        assertFalse(login.isFinishing());
        assertNull(App.token);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
