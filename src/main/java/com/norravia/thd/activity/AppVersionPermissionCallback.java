/*
 * Asks the user to confirm an app update once storage permission is granted, then downloads the
 * new package with a progress dialog. It creates an "apk" folder under the app's external files
 * directory and shows a confirm popup whose message is the server's release notes. Confirming
 * starts an xUtils download handled by DownloadCallback, which reads this object's observer and
 * forceUpdate. Declining a forced update closes the owning screen.
 */
package com.norravia.thd.activity;

import android.app.ProgressDialog;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.lxj.xpopup.XPopup;

import java.io.File;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.x;

class AppVersionPermissionCallback implements YzqPerMissionUtil.CallBack{

    final UserInfoAppVersionObserver observer;
    final String message;
    final String url;
    final boolean forceUpdate;

    AppVersionPermissionCallback(UserInfoAppVersionObserver observer, String message, String url, boolean forceUpdate) {
        this.observer = observer;
        this.message = message;
        this.url = url;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public void onGranted(List<String> permissions) {
        // Passing null to getExternalFilesDir gives the app's own external files root, so the
        // package lands in its "apk" subfolder.
        File apkDir = new File(observer.owner.getExternalFilesDir(null), "apk");
        if (!apkDir.exists()) {
            // The result of mkdirs is only logged; the code continues even if creation fails.
            LogUtils.e(apkDir.mkdirs());
        }
        // Outside touches and the back key are both disabled, so the popup closes only through one
        // of its two buttons.
        new XPopup.Builder(observer.activity)
                .dismissOnTouchOutside(false)
                .dismissOnBackPressed(false)
                .asConfirm("版本更新提示", message, () -> {
                    File apkFile = new File(apkDir, "thd.apk");
                    // Any package left from an earlier attempt is removed first, so the download
                    // writes a fresh file at the same path.
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    // The dialog runs from 0 to 100 and cannot be cancelled; DownloadCallback sets
                    // its percentage and dismisses it when the request finishes.
                    final ProgressDialog progressDialog = new ProgressDialog(observer.activity);
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(100);
                    progressDialog.setTitle("APP更新");
                    progressDialog.setMessage("正在下载……");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.incrementProgressBy(0);
                    progressDialog.show();
                    RequestParams params = new RequestParams(url);
                    params.setSaveFilePath(new File(apkDir, "thd.apk").getAbsolutePath());
                    params.setCancelFast(true);
                    // With auto-rename off, the file is always saved as "thd.apk", the exact path
                    // cleared above.
                    params.setAutoRename(false);
                    params.setAutoResume(true);
                    x.http().get(params, new DownloadCallback(this, progressDialog));
                }, () -> {
                    // Declining only matters for a forced update, where a toast is shown and the
                    // screen is closed.
                    if (forceUpdate) {
                        LogUtils.e("强制更新");
                        ToastUtils.showShort("该版本包含重要更新！请及时更新!");
                        observer.owner.finish();
                    }
                }, false).show();
    }

    @Override
    public void onDenied(List<String> permissions, List<String> donotNeverAskPermissions) {

    }
}
