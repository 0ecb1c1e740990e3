/*
 * Handles one chart response for RoomQXTFragment. It posts a TokenExpireEvent on EventBus when the
 * token has expired, and on success fills the max/min temperature labels and redraws both charts
 * through the fragment's setup methods. Every other outcome goes to the fragment's httpError.
 */
package com.norravia.thd.fragment.room;

import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RoomQXInfo;
import com.norravia.thd.util.StrNullUtil;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class RoomInfoObserver extends DefaultObserver<BaseInfo<RoomQXInfo>> {

    final RoomQXTFragment fragment;

    RoomInfoObserver(RoomQXTFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNext(BaseInfo<RoomQXInfo> roomQXInfoBaseInfo) {
        // 1002 表示用户 token 已过期
        try {
            // A 1002 response also fails the code == 200 check below, so it ends in onError as
            // well as posting the event.
            if (roomQXInfoBaseInfo != null && roomQXInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Any exception in this block, including one thrown from setupWDChart or setupSDChart,
            // is printed and forwarded to onError.
            if (roomQXInfoBaseInfo.code == 200) {
                // With no series list nothing is touched: the labels and charts keep what they
                // showed before, and no error is reported.
                if (roomQXInfoBaseInfo.data.listTemp == null) return;
                String max = roomQXInfoBaseInfo.data.maxTemp;
                String min = roomQXInfoBaseInfo.data.minTemp;
                TextView maxTv = fragment.getView().findViewById(R.id.maxTv);
                TextView minTv = fragment.getView().findViewById(R.id.minTv);
                maxTv.setText(StrNullUtil.emptyToTarget(max, "--") + "℃");
                minTv.setText(StrNullUtil.emptyToTarget(min, "--") + "℃");
                // Clearing first drops the previous window's data before the new data sets are
                // built.
                fragment.wdChart.clear();
                fragment.sdChart.clear();
                fragment.setupWDChart(roomQXInfoBaseInfo.data);
                fragment.setupSDChart(roomQXInfoBaseInfo.data);
            } else {
                onError(new ApiException(roomQXInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
