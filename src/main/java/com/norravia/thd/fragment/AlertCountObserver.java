/*
 * Receives the alarm count reply requested by AlertFragment.getAlertCount and writes its three
 * totals into the fragment's dayCountTv, wdCountTv and sdCountTv views. Code 200 fills the views,
 * and any other code is routed through onError to the fragment's httpError with the reply's msg.
 * The views are looked up again on each reply, so the fragment's view must exist when the reply
 * arrives on the main thread.
 */
package com.norravia.thd.fragment;

import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RecordBJCountInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class AlertCountObserver extends DefaultObserver<BaseInfo<RecordBJCountInfo>> {
    final AlertFragment fragment;

    AlertCountObserver(AlertFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNext(BaseInfo<RecordBJCountInfo> recordBJCountInfoBaseInfo) {
        // An expired user token is announced on the event bus before the response is handled
        try {
            if (recordBJCountInfoBaseInfo != null && recordBJCountInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Any exception in this block, such as a reply without data, is only printed, so the count
        // views keep their previous text.
        try {
            if (recordBJCountInfoBaseInfo.code == 200) {
                TextView dayCountTv = fragment.getView().findViewById(R.id.dayCountTv);
                TextView wdCountTv = fragment.getView().findViewById(R.id.wdCountTv);
                TextView sdCountTv = fragment.getView().findViewById(R.id.sdCountTv);
                // Each count is turned into text with String.valueOf, so a total of 7 is shown as
                // "7".
                dayCountTv.setText(String.valueOf(recordBJCountInfoBaseInfo.data.totalCount));
                wdCountTv.setText(String.valueOf(recordBJCountInfoBaseInfo.data.tcount));
                sdCountTv.setText(String.valueOf(recordBJCountInfoBaseInfo.data.shtCount));
            } else {
                onError(new ApiException(recordBJCountInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e) {
        // Count failures go only to httpError; there is no progress dialog or refresh spinner to
        // reset here because getAlertCount never shows one.
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
