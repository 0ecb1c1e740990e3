/*
 * Receives the incubator count response and writes its three totals into the list screen's counter
 * views, reporting any non-200 response through the activity's httpError. A 1002 code also posts a
 * TokenExpireEvent on the default EventBus.
 */
package com.norravia.thd.activity;

import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.IncubatorCountInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class BoxCountObserver extends DefaultObserver<BaseInfo<IncubatorCountInfo>> {

    /**
     * The activity whose views are filled and whose httpError handles failures; its content view
     * must already be set so that findViewById finds the counters.
     */
    final IncubatorListActivity activity;

    BoxCountObserver(IncubatorListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<IncubatorCountInfo> incubatorCountInfoBaseInfo) {
        // code 1002 means the user token has expired
        try {
            if (incubatorCountInfoBaseInfo != null && incubatorCountInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs separately from the token check, so a 1002 response also reaches the else branch
        // and is reported as an ApiException carrying the server msg; exceptions thrown while
        // filling the views are only printed.
        try {
            if (incubatorCountInfoBaseInfo.code == 200) {
                TextView bwxTv = activity.findViewById(R.id.bwxTv);
                TextView devTv = activity.findViewById(R.id.devTv);
                TextView jianKongTv= activity.findViewById(R.id.jkTv);
                bwxTv.setText(String.valueOf(incubatorCountInfoBaseInfo.data.count));
                devTv.setText(String.valueOf(incubatorCountInfoBaseInfo.data.devCount));
                jianKongTv.setText(String.valueOf(incubatorCountInfoBaseInfo.data.inUseCount));
            }else{
                onError(new ApiException(incubatorCountInfoBaseInfo.msg));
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
    public void onComplete() {

    }

}
