/*
 * Shows the login screen, picks a logo from the app's package name, restores saved credentials and
 * checkbox states from the "login-page" preferences, and then either logs in automatically or asks
 * about notification permission. initView wires the views and preferences first, and login depends
 * on loginSP, agreeCheckBox, loginCheckBox and passCheckBox being set there. A successful response
 * stores the token and user info, saves the checkbox choices and credentials, then opens
 * MainActivity and closes this screen. Failures go through onError, which hides the progress
 * dialog and passes the error to httpError.
 */
package com.norravia.thd.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.Urls;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.LoginInfo;
import com.norravia.thd.util.AgreeProtocolUtil;
import com.norravia.thd.util.UserLoginUtil;
import com.lxj.xpopup.XPopup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends BaseActivity {
    private EditText telEdit;
    private EditText passEdit;
    /**
     * Both boxes are read again after a successful login to decide what gets saved for the next
     * visit.
     */
    CheckBox passCheckBox;
    CheckBox loginCheckBox;

    private CheckBox agreeCheckBox;

    /**
     * Preference store named "login-page"; it holds the keys savePass, autoLogin, tel, pass and
     * notificationDenied.
     */
    SPUtils loginSP;
    private TextView loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    @Override
    protected void initView() {
        // A true "stop" extra suppresses the automatic login below, even when autoLogin was saved.
        boolean stop = getIntent().getBooleanExtra("stop", false);
        loginSP = SPUtils.getInstance("login-page");
        findViewById(R.id.logoView).setOnClickListener(view -> KeyboardUtils.hideSoftInput(this));

        String packageName = AppUtils.getAppInfo().getPackageName();
        ImageView topLogoIV = findViewById(R.id.topLogoIV);
        // Matching is by suffix, so "com.norravia.thd.yiran" gets the yiran logo while
        // "com.norravia.thd" falls through to the default logo.
        if (packageName.endsWith("thd.yiran")) {
            topLogoIV.setImageResource(R.drawable.img_login_logo_yiran);
        } else if (packageName.endsWith("thd.bkw")) {
            topLogoIV.setImageResource(R.drawable.img_login_logo_bkw);
        } else {
            topLogoIV.setImageResource(R.drawable.img_login_logo);
        }
        // Clears any previous user before a new login can set one.
        App.setUserInfoNull();
        loginBtn = findViewById(R.id.loginBtn);
        telEdit = findViewById(R.id.telEdit);
        passEdit = findViewById(R.id.passEdit);

        // Both fields are trimmed, so input of only spaces counts as empty and shows the matching
        // toast instead of calling login.
        loginBtn.setOnClickListener(v -> {
            KeyboardUtils.hideSoftInput(this);
            String tel = telEdit.getText().toString().trim();
            String pass = passEdit.getText().toString().trim();
            if (StringUtils.isEmpty(tel)) {
                ToastUtils.showShort("用户名不能为空！");
                return;
            }
            if (StringUtils.isEmpty(pass)) {
                ToastUtils.showShort("密码不能为空！");
                return;
            }
            login(tel, pass);
        });
        passCheckBox = findViewById(R.id.passCheckBox);
        loginCheckBox = findViewById(R.id.loginCheckBox);
        agreeCheckBox = findViewById(R.id.agreeCheckBox);
        // The agreement checkbox starts from the stored agreement and writes every change straight
        // back, so the choice persists even if login never succeeds.
        agreeCheckBox.setChecked(AgreeProtocolUtil.agree());
        agreeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> AgreeProtocolUtil.saveAgree(isChecked));

        passCheckBox.setChecked(loginSP.getBoolean("savePass", false));
        loginCheckBox.setChecked(loginSP.getBoolean("autoLogin", false));

        // Credentials are prefilled only when password saving was on; tel is saved even with
        // savePass off but is not shown then.
        if (passCheckBox.isChecked()) {
            telEdit.setText(loginSP.getString("tel", ""));
            passEdit.setText(loginSP.getString("pass", ""));
        }

        // A "reset" extra empties the password after the prefill, which also keeps the automatic
        // login below from firing because pass is then empty.
        if (getIntent().getBooleanExtra("reset", false)) {
            passEdit.setText("");
        }

        // The notification prompt is shown only on the non-auto-login path; if auto-login is on
        // but either field is empty, neither login nor the prompt happens.
        if (loginCheckBox.isChecked() && !stop) {
            String tel = telEdit.getText().toString().trim();
            String pass = passEdit.getText().toString().trim();


            if (!StringUtils.isEmpty(tel) && !StringUtils.isEmpty(pass)) {
                login(tel, pass);
            }
        } else {
            //检查通知权限
            checkNotificationEnable();
        }
        // Opening SJSearchActivity is gated on the same agreement checkbox as login.
        findViewById(R.id.sjbBtn).setOnClickListener(view -> {
            if (!agreeCheckBox.isChecked()) {
                ToastUtils.showShort("请先同意用户协议和隐私政策");
                return;
            }
            startActivity(new Intent(this, SJSearchActivity.class));
        });
        findViewById(R.id.yhxyBtn).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("f_url", Urls.BASE_PRIVACY_URL + "updateApp/privacyStatement/common/Protocol.html");
            ActivityUtils.startActivity(bundle, WebNormalActivity.class);
        });
        findViewById(R.id.yszcBtn).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("f_url", Urls.BASE_PRIVACY_URL + "updateApp/privacyStatement/common/Private.html");
            ActivityUtils.startActivity(bundle, WebNormalActivity.class);
        });
    }

    private void login(String tel, String pass) {
        // Checked here rather than in the button handler so that the automatic login from initView
        // is gated too.
        if (!agreeCheckBox.isChecked()) {
            ToastUtils.showShort("请先同意用户协议和隐私政策");
            return;
        }
        showProgressDialog("登录中……");
        // The request runs on the io scheduler and its result is observed on the main thread, so
        // the view and dialog calls in the observer run on the UI thread.
        HttpHelper.getApi().login(tel, pass)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<LoginInfo>>() {
                    @Override
                    public void onNext(BaseInfo<LoginInfo> loginInfoBaseInfo) {
                        // token expiry check that runs around onNext
                        try {
                            // Code 1002 only posts the event; execution continues into the block
                            // below, where any code other than 200 is handled as an error.
                            if (loginInfoBaseInfo != null && loginInfoBaseInfo.code == 1002) {
                                LogUtils.e("----userTokenExpireAdvice----");
                                EventBus.getDefault().post(new TokenExpireEvent());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            hideProgressDialog();
                            // Only code 200 counts as success; every other code, including 1002,
                            // is routed to onError with the server's msg.
                            if (loginInfoBaseInfo.code == 200) {
                                LoginInfo loginInfo = loginInfoBaseInfo.data;
                                //token
                                App.token = loginInfo.token;
                                UserLoginUtil.saveUserInfo(loginInfo);
                                loginSP.put("autoLogin", loginCheckBox.isChecked());
                                loginSP.put("savePass", passCheckBox.isChecked());
                                loginSP.put("tel", tel);
                                // The password is stored only when savePass is checked; otherwise
                                // an empty string overwrites any earlier one, so the next prefill
                                // shows no password.
                                loginSP.put("pass", passCheckBox.isChecked() ? pass : "");
                                ActivityUtils.startActivity(MainActivity.class);
                                finish();
                            } else {
                                // Calls this observer's own onError directly, so non-200 responses
                                // get the same dialog hiding and httpError handling as failures
                                // raised by the stream.
                                onError(new ApiException(loginInfoBaseInfo.msg));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressDialog();
                        httpError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void checkNotificationEnable() {
        // Once the user declines the prompt, the flag set by its cancel callback keeps it from
        // appearing on later visits.
        if (loginSP.getBoolean("notificationDenied", false)) {
            return;
        }
        // Starts false, so if the permission check throws, the prompt is still shown.
        boolean isOpened = false;
        try {
            isOpened = NotificationManagerCompat.from(LoginActivity.this).areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isOpened) {
            // Confirming opens the system notification settings for this app; cancelling stores
            // notificationDenied so the check above returns early next time.
            new XPopup.Builder(this)
                    .asConfirm("提示", "您未开启通知权限，您可能无法及时获取重要消息！是否现在去开启？", () -> {
                        Intent intent = new Intent();
                        // On API 26 and up the platform's EXTRA_APP_PACKAGE extra is used; on 21
                        // to 25 the same action is sent with "app_package" and "app_uid" extras;
                        // below 21 the general app details screen is opened instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra("app_package", getPackageName());
                            intent.putExtra("app_uid", getApplicationInfo().uid);
                        } else {
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }, () -> loginSP.put("notificationDenied", true), false).show();
        }
    }
}
