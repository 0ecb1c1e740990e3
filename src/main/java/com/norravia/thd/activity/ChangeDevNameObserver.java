/*
 * Handles the server's lock-info reply for one scanned MAC and writes "devNum    devName" into the
 * matching scan entry, then refreshes the adapter. A 1002 code first posts TokenExpireEvent.
 * Non-200 replies go to onError, which hands the error to the activity's httpError.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.bean.BleLockDevice;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RD300Info;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class ChangeDevNameObserver extends DefaultObserver<BaseInfo<RD300Info>> {
    final BleLockActivity activity;
    final String mac;

    ChangeDevNameObserver(BleLockActivity activity, String mac){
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
            if(rd300InfoBaseInfo.code != 200 || rd300InfoBaseInfo == null){
                onError(new ApiException("获取蓝牙锁信息失败"));
                return;
            }

            // Only the first entry whose MAC matches (ignoring case) is changed. If a new scan has
            // cleared the list in the meantime, nothing matches and nothing changes.
            for (int i = 0; i < activity.dataList.size(); i++) {
                BleLockDevice lockDevice = activity.dataList.get(i);
                if (mac.equalsIgnoreCase(lockDevice.bleDevice.getMac())) {
                    try {
                        // For example, devNum "A01" and devName "Gate" produce the label "A01
                        // Gate", with four spaces between them.
                        lockDevice.devNum = rd300InfoBaseInfo.data.devNum + "    " + rd300InfoBaseInfo.data.devName;
                        activity.adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e) {
        activity.httpError(e);
    }

    @Override
    public void onComplete() {}
}
