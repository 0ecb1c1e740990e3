/*
 * Handles the response to a parameter update and always hides the progress dialog first. On code
 * 200 it shows a toast, sets RESULT_OK and closes the screen. Any other code or error is reported
 * through the activity, which stays open so the user can retry.
 */
package com.norravia.thd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;

import io.reactivex.observers.DefaultObserver;

@SuppressLint("CheckResult")
class DeviceUpdateObserver extends DefaultObserver<BaseInfo> {

    /**
     * This observer is held only to reach the activity through its activity field.
     */
    final DeviceArgObserver observer;

    DeviceUpdateObserver(DeviceArgObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onNext(BaseInfo baseInfo) {
        observer.activity.hideProgressDialog();
        int code = baseInfo.code;
        if (code == 200) {
            ToastUtils.showShort("操作成功");
            observer.activity.setResult(Activity.RESULT_OK);
            observer.activity.finish();
        } else {
            observer.activity.httpError(new ApiException("操作失败"));
        }
    }

    @Override
    public void onError(Throwable e) {
        observer.activity.hideProgressDialog();
        observer.activity.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
