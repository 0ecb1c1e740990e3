/*
 * Hosts four tab fragments that are switched through a RadioGroup, where tab index 3 is
 * PrintFragment with extra back and query-data handling. When created, it registers with EventBus,
 * builds the tabs, wires the scan button to QrCodeScanActivity, starts the version check through
 * AppVersionObserver and asks once about notification permission. onNewIntent can switch tabs and
 * pass query data to the print tab. A TokenExpireEvent logs the user out and restarts at
 * LoginActivity, at most once per instance; onDestroy unregisters from EventBus.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentTransaction;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.CacheMemoryStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.fragment.AlertFragment;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.fragment.HomeFragment;
import com.norravia.thd.fragment.OrderMainFragment;
import com.norravia.thd.fragment.PrintFragment;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.util.UserLoginUtil;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.lxj.xpopup.XPopup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    /**
     * Tab selection drives currentTab; goAlertFragment, goOrderFragment and onNewIntent switch
     * tabs by checking a button here.
     */
    private RadioGroup radioGroup;
    /**
     * Index into fragments of the visible tab; it must match the order in which initView adds
     * them.
     */
    private int currentTab = 0;
    private List<BaseFragment> fragments = new ArrayList<>(5);
    /* 扫码请求码*/
    private static final int REQ_SCAN_CODE = 273;

    private long exitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_main);
        this.initView();
        //检查通知权限
        checkNotificationEnable();
    }

    @Override
    protected void initView() {
        // Registered here and unregistered in onDestroy; onTokenExpire is only delivered while
        // registered.
        EventBus.getDefault().register(this);
        HomeFragment homeFragment = new HomeFragment();
        OrderMainFragment orderMainFragment = new OrderMainFragment();
        AlertFragment alertFragment = new AlertFragment();
        PrintFragment printFragment = new PrintFragment();
        // List positions 0 to 3 are the tab indices used by currentTab, changeTab and onNewIntent.
        fragments.add(homeFragment);
        fragments.add(orderMainFragment);
        fragments.add(alertFragment);
        fragments.add(printFragment);

        radioGroup = findViewById(R.id.mainTab);
        // Unknown ids keep the previous currentTab, but changeTab still runs.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch(checkedId) {
                case R.id.tabHome:
                    currentTab = 0;
                    break;
                case R.id.tabOrder:
                    currentTab = 1;
                    break;
                case R.id.tabAlert:
                    currentTab = 2;
                    break;
                case R.id.tabPrint:
                    currentTab = 3;
                    break;
                default:
                    break;
            }
            changeTab();
        });
        // Shows the home tab (currentTab 0) before any selection is made.
        changeTab();

        // The scanner opens only after camera permission is granted; denial does nothing.
        findViewById(R.id.mainIv).setOnClickListener(v -> {
            YzqPerMissionUtil.reqPermission("需要使用相机权限进行扫码操作", "同意使用相机才能扫码", new YzqPerMissionUtil.CallBack() {
                @Override
                public void onGranted(List<String> permissions) {
                    Intent i = new Intent(MainActivity.this, QrCodeScanActivity.class);
                    startActivityForResult(i, REQ_SCAN_CODE);
                }

                @Override
                public void onDenied(List<String> deniedPermission, List<String> permanentDeniedPermission) {

                }
            }, Manifest.permission.CAMERA);
        });
        // Starts the app-version check.
        yzqInit();
    }

    /**
     * Adds any fragment not yet attached, then shows the current tab and hides the others in one
     * transaction, so the fragments keep their state between switches.
     */
    private void changeTab() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (!fragments.get(i).isAdded()) {
                ft.add(R.id.container, fragments.get(i));
            }
            if (i == currentTab) {
                // Entering the print tab clears its query data, so it opens on its default page.
                if (i == 3) {
                    ((PrintFragment) this.fragments.get(3)).setQueryParamData(null);
                }
                ft.show(fragments.get(currentTab));
            } else {
                ft.hide(fragments.get(i));
            }
        }
        // Allows committing after state is saved, at the cost of the change possibly being lost on
        // restore.
        ft.commitAllowingStateLoss();
    }

    public void goAlertFragment() {
        radioGroup.check(R.id.tabAlert);
    }

    public void goOrderFragment() {
        radioGroup.check(R.id.tabOrder);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan result's "code" extra is forwarded as the "dev" extra to
        // DeviceStatusListActivity.
        if (resultCode == RESULT_OK && requestCode == REQ_SCAN_CODE) {
            String code = data.getStringExtra("code");
            startActivity(new Intent(MainActivity.this, DeviceStatusListActivity.class)
                    .putExtra("dev", code));
        }
    }

    @Override
    public void onBackPressed() {
        // On the print tab with query data set, back returns within the fragment instead of
        // counting toward exit.
        if (currentTab == 3) {
            try {
                PrintFragment printFragment = (PrintFragment) this.fragments.get(3);
                if (printFragment.getQueryParamData() != null) {
                    printFragment.backDeviceDetail();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        long currentTime = System.currentTimeMillis();
        // Two presses within 2000 ms exit: a press at t shows the toast, and a second at t+1500
        // exits, but one at t+2500 shows the toast again.
        if (currentTime - exitTime > 2000) {
            ToastUtils.showShort("再按一次退出程序");
            exitTime = currentTime;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Clears the in-memory cache when this activity is destroyed.
        CacheMemoryStaticUtils.clear();
    }

    private void checkNotificationEnable() {
        // Once the user declines the prompt, the stored flag suppresses it on every later launch.
        SPUtils spUtils = SPUtils.getInstance("notification-permission");
        if (spUtils.getBoolean("notificationDenied", false)) {
            return;
        }
        boolean isEnabled;
        try {
            // Any failure reading the setting is treated as disabled, so the prompt is shown.
            isEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        } catch (Exception e) {
            isEnabled = false;
            e.printStackTrace();
        }
        if (!isEnabled) {
            new XPopup.Builder(this).asConfirm("提示", "您未开启通知权限，您可能无法及时获取重要消息！是否现在去开启？"
                    , () -> {
                        Intent intent = new Intent();
                        // The settings intent and its extras depend on the SDK level: the app
                        // notification page with the package extra from 8.0, the older app_package
                        // and app_uid extras from 5.0, and the app details page below that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // android 8.0引导
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // android 5.0-7.0
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("app_package", getPackageName());
                            intent.putExtra("app_uid", getApplicationInfo().uid);
                        } else {
                            // 其他
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }, () -> {
                        // Only the cancel button stores the flag; going to settings leaves it
                        // unset, so the check repeats next time.
                        spUtils.put("notificationDenied", true);
                    }, false)
                    .show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents with "tab" set to true switch tabs; "index" picks the tab, defaulting to 0.
        if (intent.getBooleanExtra("tab", false)) {

            int tab = intent.getIntExtra("index", 0);
            RecorderDescActivity.QueryParamData queryParamData = (RecorderDescActivity.QueryParamData) intent.getSerializableExtra("queryData");
            switch (tab) {
                case 0:
                    radioGroup.check(R.id.tabHome);
                    break;
                case 1:
                    radioGroup.check(R.id.tabOrder);
                    break;
                case 2:
                    radioGroup.check(R.id.tabAlert);
                    break;
                case 3:
                    // If this check changes the selected tab, the listener's changeTab clears the
                    // print tab's query data, so the new data is set afterwards and the page is
                    // reloaded.
                    radioGroup.check(R.id.tabPrint);
                    if (queryParamData != null) {

                        PrintFragment printFragment = (PrintFragment) fragments.get(3);
                        printFragment.setQueryParamData(queryParamData);
                        printFragment.reLunchPage();
                    }

                    break;
            }
        }
    }

    private void yzqInit() {
        getAppVersion();
    }

    private void getAppVersion() {
        // The request runs on an IO thread, delivers on the main thread and is bound to this
        // activity's lifecycle.
        HttpHelper.getApi().getAppUpdate()
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AppVersionObserver(this,this));
    }

    /**
     * Set after the first token-expiry event is handled, so later events, such as several requests
     * returning 1002, are ignored.
     */
    private boolean tokenExpireAlreadyRun = false;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenExpire(TokenExpireEvent event) {
        if (tokenExpireAlreadyRun) return;
        ToastUtils.showShort("token过期，重新登录");
        // Clears the stored login, the in-memory token and the user info before opening the login
        // screen and finishing all activities.
        UserLoginUtil.exitLogin();
        App.token = "";
        App.setUserInfoNull();
        startActivity(new Intent(this, LoginActivity.class).putExtra("stop", true).putExtra("reset", false));
        ActivityUtils.finishAllActivities();
        tokenExpireAlreadyRun = true;
    }
}
