/*
 * Profile screen that shows the signed-in user's name, group and phone, and offers logout,
 * switching user, password reset, an update check and two web policy pages. The password reset
 * screen is started for a result. A successful result leads into the same switch-user path, with a
 * reset flag passed to the login screen. The update check fetches version data on a background
 * thread and hands it on the main thread to UserInfoAppVersionObserver, which drives the
 * permission, download and install flow. The policy pages are built from Urls.BASE_PRIVACY_URL,
 * which WelcomeActivity sets from the package name.
 */
package com.norravia.thd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.bumptech.glide.Glide;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.Urls;
import com.norravia.thd.util.GlideCircleTransform;
import com.norravia.thd.util.UserLoginUtil;
import com.lxj.xpopup.XPopup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UserInfoActivity extends BaseActivity {

    /**
     * Request code used to recognise the result returned by ResetPasswordActivity.
     */
    private static final int REQ_RESET_PASS = 4369;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initView();
    }

    @Override
    protected void initView() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ImageView avatarIv = findViewById(R.id.avatarIv);
        Glide.with(this).load(R.drawable.img_header_iv_error)
                .transform(new GlideCircleTransform(this)).into(avatarIv);

        TextView nickTv = findViewById(R.id.nickTv);
        TextView groupName = findViewById(R.id.groupName);
        TextView telTv = findViewById(R.id.telTv);
        nickTv.setText(App.getUserInfo().userName);
        groupName.setText(App.getUserInfo().groupName);
        // An empty or null phone number shows a placeholder text instead of a blank field.
        telTv.setText(TextUtils.isEmpty(App.getUserInfo().telephone) ? "未设置" : App.getUserInfo().telephone);
        findViewById(R.id.logoutBtn).setOnClickListener(v -> {

            // Logout clears the "login-page" preferences, finishes every activity and then kills
            // the process, so no in-memory session survives.
            new XPopup.Builder(this)
                    .asConfirm("是否注销账号？", null, () -> {
                        SPUtils.getInstance("login-page").clear(true);
                        ActivityUtils.finishAllActivities();
                        Process.killProcess(Process.myPid());
                    }).show();
        });
        findViewById(R.id.changeUserBtn).setOnClickListener(v -> changeUserLogin(false));
        findViewById(R.id.resetPasswordBtn).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ResetPasswordActivity.class), REQ_RESET_PASS));

        ((TextView)findViewById(R.id.appVersionTv)).setText("V" + AppUtils.getAppVersionName());
        findViewById(R.id.checkUpdateBtn).setOnClickListener(v -> getAppVersion());
        //用户协议和隐私政策
        findViewById(R.id.showYHXY).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // Both policy links append a fixed relative path to the base URL chosen at startup for
            // this package variant.
            bundle.putString("f_url",Urls.BASE_PRIVACY_URL+"updateApp/privacyStatement/common/Protocol.html");
            ActivityUtils.startActivity(bundle , WebNormalActivity.class);
        });

        findViewById(R.id.showYSZC).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("f_url",Urls.BASE_PRIVACY_URL+"updateApp/privacyStatement/common/Private.html");
            ActivityUtils.startActivity(bundle , WebNormalActivity.class);
        });

        App.getApp().initDelay();
    }

    /**
     * Clears the token and cached user info, then opens the login screen with stop=true and the
     * given reset flag, and afterwards finishes the existing activities.
     */
    private void changeUserLogin(boolean resetPassword){
        UserLoginUtil.exitLogin();
        App.token = "";
        App.setUserInfoNull();
        startActivity(new Intent(this, LoginActivity.class).putExtra("stop", true).putExtra("reset", resetPassword));
        ActivityUtils.finishAllActivities();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the OK result and the matching request code are required, so cancelling the reset
        // screen leaves the user logged in.
        if(resultCode == Activity.RESULT_OK && requestCode == REQ_RESET_PASS){
            changeUserLogin(true);
        }
    }

    /**
     * 获取app的版本号
     */
    private void getAppVersion() {
        // bindToLifecycle ties the request to this activity's lifecycle, and results are observed
        // on the main thread because the observer shows dialogs and toasts.
        HttpHelper.getApi().getAppUpdate()
                .compose(UserInfoActivity.this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new UserInfoAppVersionObserver(this, this));
    }
}
