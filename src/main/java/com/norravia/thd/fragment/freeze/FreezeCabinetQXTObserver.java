/*
 * Receives the chart reply for FreezeCabinetQXTFragment on the main thread and draws it. onNext
 * first posts a token-expiry event for code 1002, then handleResult sends any code other than 200
 * to the fragment's httpError; on 200 it writes the max and min temperature labels, clears both
 * charts and rebuilds them.
 */
package com.norravia.thd.fragment.freeze;

import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.FreezeCabinetQXInfo;
import com.norravia.thd.util.StrNullUtil;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class FreezeCabinetQXTObserver extends DefaultObserver<BaseInfo<FreezeCabinetQXInfo>> {

    /**
     * Fragment whose views and charts are written directly; it must still have its view when a
     * reply arrives.
     */
    final FreezeCabinetQXTFragment fragment;

    FreezeCabinetQXTObserver(FreezeCabinetQXTFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable e) {
        // Network failures and non-200 replies both end in the fragment's httpError.
        this.fragment.httpError(e);
    }

    @Override
    public void onNext(BaseInfo<FreezeCabinetQXInfo> carQXInfoBaseInfo) {
        // Code 1002 means the user token has expired
        try {
            // A 1002 reply still goes on to handleResult, where its non-200 code is passed to
            // onError.
            if (carQXInfoBaseInfo != null && carQXInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Any exception from drawing, such as a bad number in the data, is printed and
            // dropped, so the stream is not ended by it.
            handleResult(carQXInfoBaseInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void handleResult(BaseInfo<FreezeCabinetQXInfo> carQXInfoBaseInfo) {
        if (carQXInfoBaseInfo.code != 200) {
            this.onError(new ApiException(carQXInfoBaseInfo.msg));
            return;
        }

        // A reply without listTemp leaves the labels and charts as they were.
        if (carQXInfoBaseInfo.data.listTemp == null) {
            return;
        }

        String maxStr = carQXInfoBaseInfo.data.maxTemp;
        String minStr = carQXInfoBaseInfo.data.minTemp;

        TextView maxTv = this.fragment.getView().findViewById(R.id.maxTv);
        TextView minTv = this.fragment.getView().findViewById(R.id.minTv);

        // Each label shows the value, or a "--" placeholder when the value is empty, followed by
        // ℃.
        maxTv.setText(StrNullUtil.emptyToTarget(maxStr, "--") + "℃");
        minTv.setText(StrNullUtil.emptyToTarget(minStr, "--") + "℃");

        // Clearing first drops the old data, so a setup that throws part way never leaves old and
        // new lines mixed; if the temperature setup throws, the humidity chart stays empty.
        this.fragment.wdChart.clear();
        this.fragment.sdChart.clear();
        this.fragment.setupWDChart(carQXInfoBaseInfo.data);
        this.fragment.setupSDChart(carQXInfoBaseInfo.data);
    }
}
