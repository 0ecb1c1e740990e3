/*
 * Application entry point that installs global refresh header and footer builders when the class
 * loads. In onCreate it picks the server base URL from manifest metadata, stores itself as the
 * shared instance, and starts the utility and xUtils libraries. Map and crash-report setup sit in
 * initDelay, which onCreate does not call. The logged-in user's info is cached in a static field,
 * filled lazily from UserLoginUtil and cleared by setUserInfoNull.
 */
package com.norravia.thd;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.baidu.mapapi.SDKInitializer;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.norravia.thd.http.Urls;
import com.norravia.thd.http.info.LoginInfo;
import com.norravia.thd.util.UserLoginUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.tencent.bugly.crashreport.CrashReport;

import org.xutils.x;

public class App extends Application {

    private static App app;
    public static String token;
    private static LoginInfo loginInfo;

    static {
        //设置全局的Header构建器
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> {
            // Runs once when the class loads, before any SmartRefreshLayout is built, so every
            // refresh list gets this header and the footer below unless it sets its own.
            layout.setPrimaryColorsId(R.color.colorPrimary, android.R.color.white);
            return new ClassicsHeader(context);
        });
        //设置全局的Footer构建器
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) ->
                new ClassicsFooter(context).setDrawableSize(20));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("App onCreate:", String.valueOf(System.currentTimeMillis()));

        try {
            // Reads the manifest meta-data key JWQ_BASE_URL; if the key is absent, the current
            // Urls.BASE_URL is kept. If the metadata bundle is missing, the exception is caught
            // and the URL also stays unchanged.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Urls.BASE_URL = appInfo.metaData.getString("JWQ_BASE_URL", Urls.BASE_URL);
            Log.e("JWQ_BASE_URL_VALUE=", Urls.BASE_URL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // getApp returns null until this assignment runs.
        app = this;

        //初始化工具类
        Utils.init(this);

        x.Ext.init(this);

        LogUtils.getConfig().setLogSwitch(false);

    }

    /**
     * 延迟初始化
     */
    public void initDelay() {
        //百度地图初始化
        SDKInitializer.setAgreePrivacy(getApplicationContext(), true);//适配Android隐私政策，用户同意隐私政策后设置为true
        SDKInitializer.initialize(getApplicationContext());

        //Bugly初始化
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", BuildConfig.DEBUG);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done here rather than in onCreate because classes from secondary dex files may be needed
        // before onCreate runs.
        MultiDex.install(base);
    }

    public static App getApp() {
        return app;
    }

    public static LoginInfo getUserInfo() {
        // Returns the cached info, loading it from UserLoginUtil on first use or after
        // setUserInfoNull. If the loader returns null, every later call tries again.
        if (loginInfo != null) {
            return loginInfo;
        } else {
            loginInfo = UserLoginUtil.getUserInfo();
            return loginInfo;
        }
    }

    public static void setUserInfoNull() {
        loginInfo = null;
    }

}
