/*
 * Receives the vehicle totals reply on the main thread and writes the three counts into the list
 * screen's header views. onNext first broadcasts a TokenExpireEvent for the expired-token code and
 * then hands the reply to processNext. processNext either fills the views or, for any code other
 * than 200, sends an ApiException built from the reply's message to the activity's httpError. Each
 * step is wrapped so that a throw is printed rather than passed on to the stream.
 */
package com.norravia.thd.activity;

import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.CarCountInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class CarCountObserver extends DefaultObserver<BaseInfo<CarCountInfo>> {
    final CarListActivity activity;

    CarCountObserver(CarListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<CarCountInfo> carCountInfoBaseInfo) {
        // code 1002 means the user token has expired
        try {
            if (carCountInfoBaseInfo != null && carCountInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs even after a 1002 reply, and since 1002 is not 200 that reply also reaches
        // httpError. A null reply gets past the first block but throws here and is only printed.
        try {
            processNext(carCountInfoBaseInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void processNext(BaseInfo<CarCountInfo> carCountInfoBaseInfo) {
        if (carCountInfoBaseInfo.code == 200) {
            TextView carTv = activity.findViewById(R.id.carTv);
            TextView devTv = activity.findViewById(R.id.devTv);
            TextView jkTv = activity.findViewById(R.id.jkTv);
            carTv.setText(String.valueOf(carCountInfoBaseInfo.data.count));
            devTv.setText(String.valueOf(carCountInfoBaseInfo.data.devCount));
            jkTv.setText(String.valueOf(carCountInfoBaseInfo.data.inUseCount));
        } else {
            // Called as a plain method, so the error reaches the activity without ending the
            // subscription.
            onError(new ApiException(carCountInfoBaseInfo.msg));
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
