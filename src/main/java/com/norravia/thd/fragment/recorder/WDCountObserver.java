/*
 * Fills the device header from the day-count reply: IMEI, device number, day count and monitoring
 * state. It also sets the fragment's follow flag and icon. RecorderWDFragment requests this on
 * load and on every refresh, and the follow and unfollow observers request it after a change
 * succeeds. The gzIv click handler reads the isGZ value set here.
 */
package com.norravia.thd.fragment.recorder;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RecordWDCountInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class WDCountObserver extends DefaultObserver<BaseInfo<RecordWDCountInfo>> {

    final RecorderWDFragment fragment;

    WDCountObserver(RecorderWDFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNext(@NonNull BaseInfo<RecordWDCountInfo> recordWDCountInfoBaseInfo) {
        //登录失效时发送通知
        try {
            // Code 1002 also reaches onError below, because only 200 is treated as success.
            if (recordWDCountInfoBaseInfo != null && recordWDCountInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (recordWDCountInfoBaseInfo.code == 200) {
                // Views are looked up on every reply; if the fragment's view is gone, the
                // exception is caught and only printed.
                TextView IMEItv = fragment.getView().findViewById(R.id.IMEItv);
                TextView devNumberTv = fragment.getView().findViewById(R.id.devNumberTv);
                TextView countTv = fragment.getView().findViewById(R.id.countTv);
                TextView statusTv = fragment.getView().findViewById(R.id.statusTv);

                IMEItv.setText(recordWDCountInfoBaseInfo.data.imei);
                devNumberTv.setText(recordWDCountInfoBaseInfo.data.devNum);
                countTv.setText(String.valueOf(recordWDCountInfoBaseInfo.data.dayCount));

                // State 1 and state 2 have their own labels; 0, a negative number or any unknown
                // value shows the "not monitored" label.
                if (recordWDCountInfoBaseInfo.data.monitorState == 1) {
                    statusTv.setText("监控中");
                } else if (recordWDCountInfoBaseInfo.data.monitorState == 2) {
                    statusTv.setText("监控中断");
                } else {
                    statusTv.setText("未监控");
                }

                // Any positive isFocuse counts as followed, and the icon is chosen to match the
                // new flag.
                fragment.isGZ = recordWDCountInfoBaseInfo.data.isFocuse > 0;
                if (fragment.isGZ) {
                    fragment.gzIv.setImageResource(R.drawable.img_dev_gz);
                } else {
                    fragment.gzIv.setImageResource(R.drawable.img_dev_wgz);
                }
            } else {
                onError(new ApiException(recordWDCountInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(@NonNull Throwable e) {
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
