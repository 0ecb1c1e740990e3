/*
 * Checks the app-version response and, when the server offers a newer version, asks for storage
 * permission, shows an update dialog, downloads the APK with a progress dialog and installs it
 * only if its signatures match the installed app. onNext first builds a join point and gives it to
 * onNextAdvice, which posts a token-expiry event for code 1002 and then runs handleOnNext, which
 * delegates to handleOnNext_aroundBody0. Responses other than 200 go to onError, which hands them
 * to MainActivity.httpError. A forced update (isForce == 1) finishes MainActivity when the user
 * declines or the download fails.
 */
package com.norravia.thd.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.aop.UserTokenExpireAop;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.AppVersionInfo;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.lxj.xpopup.XPopup;

import io.reactivex.observers.DefaultObserver;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

class AppVersionObserver extends DefaultObserver<BaseInfo<AppVersionInfo>> {
    /**
     * Receives error reports and is finished on forced-update failure; MainActivity passes itself
     * for both this field and activity.
     */
    final MainActivity mainActivity;
    /**
     * Owner of the confirm popup and the progress dialog.
     */
    final Activity activity;

    /**
     * Runs only on the 200 path: it reads the installed version name, compares it with
     * data.version and, when newer, chains permission request, confirm popup, download and
     * install.
     */
    private static final void handleOnNext_aroundBody0(AppVersionObserver appVersionObserver,
            BaseInfo baseInfo, JoinPoint joinPoint) {
        // Any other code, including 1002, skips the prompt and reaches onError at the end.
        if (baseInfo.code == 200) {
            final MainActivity mainActivity2 = appVersionObserver.mainActivity;
            String appVersionName = AppUtils.getAppVersionName();
            // A 200 response with no data ends here silently, with no prompt and no error.
            if (baseInfo.data == null) {
                return;
            }
            // Versions are compared part by part as numbers, so a server version "1.3.0" is newer
            // than "1.2.10" and triggers the prompt.
            boolean isForceUpdate = ((AppVersionInfo) baseInfo.data).isForce == 1;
            final String apkUrl = ((AppVersionInfo) baseInfo.data).url;
            if (isNewer(appVersionName, ((AppVersionInfo) baseInfo.data).version)) {
                // Both storage permissions are requested; if they are denied, onDenied does
                // nothing, so no prompt appears even for a forced update.
                YzqPerMissionUtil.reqPermission("应用需要开启下载权限下载更新", "请开启存储卡权限，否则无法进行更新!" , new YzqPerMissionUtil.CallBack() {
                    public void onGranted(List<String> permissons) {
                        // The APK goes into the app's own external files directory, under an "apk"
                        // subfolder created on first use.
                        File apkFileDir = new File(mainActivity2.getExternalFilesDir(null), "apk");
                        if (!apkFileDir.exists()) {
                            LogUtils.e(Boolean.valueOf(apkFileDir.mkdirs()));
                        }
                        Activity ownerActivity = appVersionObserver.activity;
                        // Outside touches and the back key cannot dismiss the popup, so the user
                        // must pick the confirm lambda (download) or the cancel lambda below.
                        new XPopup.Builder(ownerActivity).dismissOnTouchOutside(false).dismissOnBackPressed(false).asConfirm("版本更新提示", ((AppVersionInfo) baseInfo.data).remarks, () -> {
                            // Any earlier thd.apk is removed before a new download is saved to the
                            // same path.
                            final File file = new File(apkFileDir, "thd.apk");
                            if (file.exists()) {
                                file.delete();
                            }
                            final ProgressDialog pd = new ProgressDialog(ownerActivity);
                            pd.setCancelable(false);
                            pd.setIndeterminate(false);
                            pd.setMax(100);
                            pd.setTitle("APP更新");
                            pd.setMessage("正在下载……");
                            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            pd.incrementProgressBy(0);
                            pd.show();
                            // Auto-rename is off, so the download is written to exactly
                            // apkFileDir/thd.apk.
                            RequestParams params = new RequestParams(apkUrl);
                            params.setSaveFilePath(new File(apkFileDir, "thd.apk").getAbsolutePath());
                            params.setCancelFast(true);
                            params.setAutoRename(false);
                            params.setAutoResume(true);
                            x.http().get(params, new Callback.ProgressCallback<File>() {
                                public void onLoading(long total, long current, boolean isDownloading) {
                                    // Percentage of bytes received, e.g. current 512 of total 1024
                                    // gives (512/1024)*100 = 50.
                                    int progress = (int) ((((double) current) / ((double) total)) * 100.0d);
                                    LogUtils.e(Integer.valueOf(progress));
                                    pd.setProgress(progress);
                                }

                                public void onSuccess(File result) {
                                    // A file that fails the signature check is deleted and not
                                    // installed.
                                    if (!matchesInstalledSignatures(ownerActivity, result)) {
                                        result.delete();
                                        ToastUtils.showShort("安装包校验失败");
                                        return;
                                    }
                                    AppUtils.installApp(result);
                                }

                                // Download failure reports the error and, for a forced update,
                                // closes MainActivity.
                                public void onError(Throwable throwable, boolean b) {
                                    mainActivity2.httpError(throwable);
                                    if (isForceUpdate) {
                                        mainActivity2.finish();
                                    }
                                }

                                public void onCancelled(Callback.CancelledException e) {
                                
                                }

                                // Dismisses the progress dialog once the request has ended.
                                public void onFinished() {
                                    pd.dismiss();
                                }

                                public void onWaiting() {

                                }

                                public void onStarted() {
                                }
                            });
                        }, () -> {
                            // Declining a forced update shows a toast and finishes MainActivity;
                            // declining an optional one does nothing.
                            if (isForceUpdate) {
                                LogUtils.e("强制更新");
                                ToastUtils.showShort("该版本包含重要更新！请及时更新!");
                                mainActivity2.finish();
                            }
                        }, false).show();
                    }

                    public void onDenied(List<String> list, List<String> list2) {

                    }
                }, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
                return;
            }
            return;
        }
        // Wraps the server message so non-200 responses take the same error path as network
        // failures.
        appVersionObserver.onError(new ApiException(baseInfo.msg));
    }

    public void onComplete() {
    }

    static {
        initJoinPoints();
    }

    /**
     * Builds the static join-point description of onNext once, when the class loads; onNext uses
     * it for every call.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("AppVersionObserver.java", AppVersionObserver.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onNext", "com.norravia.thd.activity.AppVersionObserver", "com.norravia.thd.http.info.BaseInfo", "appVersionInfoBaseInfo", "", "void"), 346);
    }

    private static JoinPoint.StaticPart joinPoint;

    /**
     * Every response is passed through onNextAdvice rather than handled directly, so the token
     * check runs before update handling.
     */
    public void onNext(BaseInfo<AppVersionInfo> info) {
        JoinPoint point = Factory.makeJP(joinPoint, this, this, info);
        onNextAdvice(this,info,point,UserTokenExpireAop.aspectOf(),(ProceedingJoinPoint) point);
    }

    /**
     * Neither step lets an exception escape: each is caught and printed, so a failure in the token
     * check still lets handleOnNext run.
     */
    private static final Object onNextAdvice(final AppVersionObserver target, BaseInfo baseInfo, JoinPoint joinPoint, UserTokenExpireAop userTokenExpireAop, ProceedingJoinPoint joinPoint2) {
        try {
            BaseInfo info;
            Object obj = joinPoint2.getArgs()[0];
            // Reads the response back from the join point's first argument; code 1002 posts
            // TokenExpireEvent, which MainActivity.onTokenExpire handles.
            if ((obj instanceof BaseInfo) && (info = (BaseInfo) obj).code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Runs whether or not the token check fired.
        try {
            handleOnNext(target,baseInfo,joinPoint);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    AppVersionObserver(MainActivity mainActivity, Activity activity) {
        this.mainActivity = mainActivity;
        this.activity = activity;
    }

    private static final  void handleOnNext(AppVersionObserver appVersionObserver,BaseInfo baseInfo,JoinPoint joinPoint) {
        handleOnNext_aroundBody0(appVersionObserver,baseInfo,joinPoint);
    }

    /**
     * True only if the downloaded archive parses, names this app's package and carries the same
     * signature set as the installed app.
     */
    private static boolean matchesInstalledSignatures(Activity activity, File apk) {
        if (apk == null) {
            return false;
        }
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // An unparseable file, missing signatures or a different package name rejects the
        // download.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !activity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Signatures are compared as sets, so their order does not matter, but both sides must
            // contain the same signatures.
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Network errors and non-200 responses both end in MainActivity.httpError.
     */
    public void onError(Throwable e) {
        mainActivity.httpError(e);
    }

    /**
     * True when offered is a later version than installed. Parts are compared as numbers, a missing
     * part counts as 0 and a part's non-digit tail is ignored ("2.10-beta" is 2.10).
     */
    static boolean isNewer(String installed, String offered) {
        // Trace: installed "2.9" against offered "2.10-beta" compares 2 with 2, then 9 with 10, so
        // it returns true. "1.2" against "1.2.0" treats the missing part as 0 and returns false.
        String[] a = installed.split("\\."), b = offered.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // The "0" prefix lets an empty or non-numeric part parse as 0 rather than throw.
            int x = i < a.length ? Integer.parseInt("0" + a[i].replaceAll("\\D.*", "")) : 0;
            int y = i < b.length ? Integer.parseInt("0" + b[i].replaceAll("\\D.*", "")) : 0;
            if (x != y) {
                return x < y;
            }
        }
        // Equal versions are not newer, so no prompt appears.
        return false;
    }
}
