/*
 * Finishes the type 1 connect. A 200 reply stores devNum and devName on the activity, saves devNum
 * as "lastDevNum", initialises the key from the MAC and starts sendData. A 1002 code posts
 * TokenExpireEvent. Other codes go to onError, which closes the dialog and calls httpError.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RD300Info;
import com.norravia.thd.util.BleLockLYQ802Util;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class GetDevInfoObserver extends DefaultObserver<BaseInfo<RD300Info>> {
    final BleLockActivity activity;
    final String mac;

    GetDevInfoObserver(BleLockActivity activity, String mac){
        this.activity = activity;
        this.mac = mac;
    }

    @Override
    public void onNext(BaseInfo<RD300Info> rd300InfoBaseInfo) {
        // code 1002 表示登录令牌失效
        try {
            if (rd300InfoBaseInfo != null && rd300InfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // The dialog opened in getDevInfoByMac is closed before the code is checked, so it
            // also closes on the error path.
            activity.hideProgressDialog();

            if(rd300InfoBaseInfo.code != 200 || rd300InfoBaseInfo == null){
                onError(new ApiException("获取蓝牙锁信息失败"));
                return;
            }

            activity.devNum = rd300InfoBaseInfo.data.devNum;
            activity.devName = rd300InfoBaseInfo.data.devName;
            // This is the value the close button reads when no device is connected.
            activity.lockSP.put("lastDevNum", activity.devNum);
            // The key is initialised from this MAC before sendData starts the exchange, the same
            // order getDevNumByMac uses for type 0.
            BleLockLYQ802Util.initKey(mac);

            activity.sendData();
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
    public void onComplete() {}
}
