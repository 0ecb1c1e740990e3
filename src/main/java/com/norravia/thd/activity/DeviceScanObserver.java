/*
 * Completes the device scan started by scanDeviceData. With code 200 it writes the server's devNum
 * into devNumEdit; any other code reports the server's msg through onError. The progress dialog
 * shown before the request is hidden on a reply and on an error.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.DeviceScanResultInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class DeviceScanObserver extends DefaultObserver<BaseInfo<DeviceScanResultInfo>> {
    final AddOrderActivity activity;

    DeviceScanObserver(AddOrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<DeviceScanResultInfo> deviceScanResultInfoBaseInfo) {
        // an expired user token is announced before the result is handled
        try {
            if (deviceScanResultInfoBaseInfo != null && deviceScanResultInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            activity.hideProgressDialog();
            if (deviceScanResultInfoBaseInfo.code == 200) {
                String devNum = deviceScanResultInfoBaseInfo.data.devNum;
                // This setText also runs the activity's devNumEdit text watcher, so a number of 5
                // or more characters starts a device search.
                activity.devNumEdit.setText(devNum);
            } else {
                onError(new ApiException(deviceScanResultInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e) {
        activity.hideProgressDialog();
        activity.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
