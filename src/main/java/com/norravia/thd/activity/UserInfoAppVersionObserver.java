/*
 * Handles the server's app-version response for the profile screen. A response code of 200 with
 * non-null data is compared against the installed version name. When AppVersionObserver.isNewer
 * reports an update, storage permissions are requested, and AppVersionPermissionCallback receives
 * the release notes, download URL and force flag. Any other code becomes an ApiException carrying
 * the server message and goes to the owning activity's httpError.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.app.Activity;

import com.blankj.utilcode.util.AppUtils;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.AppVersionInfo;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.util.YzqPerMissionUtil;

import io.reactivex.observers.DefaultObserver;

class UserInfoAppVersionObserver extends DefaultObserver<BaseInfo<AppVersionInfo>> {

    final UserInfoActivity owner;
    /**
     * Holds the same activity as owner when created by UserInfoActivity; it is used as the context
     * for popups and package checks.
     */
    final Activity activity;
    UserInfoAppVersionObserver(UserInfoActivity userInfoActivity, Activity activity) {
        this.owner = userInfoActivity;
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<AppVersionInfo> appVersionInfoBaseInfo) {

        if (appVersionInfoBaseInfo.code ==
                200) {
            String appVersionName = AppUtils.getAppVersionName();
            // A successful response without data ends silently, with no prompt and no error.
            if (appVersionInfoBaseInfo.data == null) return;
            String version = appVersionInfoBaseInfo.data.version;
            String remarks = appVersionInfoBaseInfo.data.remarks;
            // Versions are compared part by part as numbers, e.g. "1.3.0" is newer than "1.2.10".
            // An update is offered only when the server version is newer.
            boolean forceUpdate = (appVersionInfoBaseInfo.data.isForce == 1);
            String url = appVersionInfoBaseInfo.data.url;
            if (AppVersionObserver.isNewer(appVersionName, version)) {
                YzqPerMissionUtil.reqPermission("应用需要开启下载权限下载更新", "请开启存储卡权限，否则无法进行更新!", new AppVersionPermissionCallback(this, remarks, url, forceUpdate), Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        } else {
            onError(new ApiException(appVersionInfoBaseInfo.msg));
        }

    }

    @Override
    public void onError(Throwable e) {
        owner.httpError(e);
    }

    @Override
    public void onComplete() {
    }
}
