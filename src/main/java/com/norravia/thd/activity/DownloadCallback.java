/*
 * Receives the xUtils progress and result events for the update download started by
 * AppVersionPermissionCallback. Progress is turned into a percentage for the shared progress
 * dialog. A finished file is installed only if its package name and signatures match the running
 * app, and otherwise it is deleted. A failed download is reported through the owning activity, and
 * a forced update then closes that activity.
 */
package com.norravia.thd.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.util.Arrays;

import org.xutils.common.Callback;

class DownloadCallback implements Callback.ProgressCallback<File> {

    final ProgressDialog progressDialog;
    final AppVersionPermissionCallback permissionCallback;

    DownloadCallback(AppVersionPermissionCallback permissionCallback, ProgressDialog progressDialog) {
        this.permissionCallback = permissionCallback;
        this.progressDialog = progressDialog;
    }

    public void onLoading(long total, long current, boolean isDownloading) {
        // The ratio is computed in double and scaled, e.g. 512000 of 2048000 bytes gives 0.25 *
        // 100 = 25.
        int progress = (int) ((double) current / (double) total * 100);
        LogUtils.e(progress);
        progressDialog.setProgress(progress);
    }


    public void onStarted() {
    }


    public void onWaiting() {
    }

    @Override
    public void onSuccess(File result) {
        // The installer is launched only after the package check passes; a rejected file is
        // deleted rather than kept on disk.
        if (isSignedLikeInstalledApp(result)) {
            AppUtils.installApp(result);
        } else {
            LogUtils.e("apk package or signature does not match installed app");
            result.delete();
        }
    }

    /**
     * Returns true only when the archive's package name equals this app's and its signature array
     * is non-empty and equal, element by element, to the installed app's. An unreadable archive or
     * a missing installed package gives false.
     */
    private boolean isSignedLikeInstalledApp(File apk) {
        Context context = permissionCallback.observer.activity;
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    public void onError(Throwable ex, boolean isOnCallback) {
        permissionCallback.observer.owner.httpError(ex);
        if (permissionCallback.forceUpdate) {
            permissionCallback.observer.owner.finish();
        }
    }


    public void onCancelled(Callback.CancelledException cex) {
    }


    /**
     * Called after success, error or cancellation, so the progress dialog is always closed at the
     * end.
     */
    public void onFinished() {
        progressDialog.dismiss();
    }
}
