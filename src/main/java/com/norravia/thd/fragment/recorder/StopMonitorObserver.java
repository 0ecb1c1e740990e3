/*
 * Handles the stop-monitoring response for RecorderCSFragment. It repeats the token-expiry check
 * used for device info, then hides the progress dialog. It toasts success for code 200 and reports
 * any other code, or any stream error, through fragment.httpError.
 */
package com.norravia.thd.fragment.recorder;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class StopMonitorObserver extends DefaultObserver<BaseInfo<Object>> {

    final RecorderCSFragment fragment;

    StopMonitorObserver(RecorderCSFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNext(BaseInfo<Object> objectBaseInfo) {
        // token expired: notify listeners, then still handle the response
        try {
            if (objectBaseInfo != null && objectBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            handleResult(objectBaseInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void handleResult(BaseInfo<Object> objectBaseInfo) {
        // The dialog is dismissed before the code is read, so it also closes when a null response
        // throws; onNext then catches that exception.
        fragment.hideProgressDialog();
        if (objectBaseInfo.code == 200) {
            ToastUtils.showShort("操作成功");
        } else {
            // A msg of "timeout" is reported as "操作失败：timeout".
            fragment.httpError(new ApiException("操作失败："+objectBaseInfo.msg));
        }
    }

    @Override
    public void onError(Throwable e) {
        // Stream errors also dismiss the dialog opened by stopMonitor.
        fragment.hideProgressDialog();
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
