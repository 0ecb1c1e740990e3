/*
 * Handles the reply to AddOrderActivity's order submit. On code 200 it sets RESULT_OK. If onlyOne
 * is true it finishes the screen; otherwise it clears the order, delivery order, incubator and
 * device numbers and keeps the company, contact and time fields for the next order. Any other code
 * is reported with the server's msg, and the progress dialog is hidden on a reply and on an error.
 */
package com.norravia.thd.activity;

import android.app.Activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

class SubmitOrderObserver extends DefaultObserver<BaseInfo<HashMap>> {
    final AddOrderActivity activity;
    /**
     * Holds the flag passed to submitOrder by the button that was pressed.
     */
    final boolean onlyOne;

    SubmitOrderObserver(AddOrderActivity activity, boolean onlyOne) {
        this.activity = activity;
        this.onlyOne = onlyOne;
    }

    @Override
    public void onNext(BaseInfo<HashMap> hashMapBaseInfo) {
        // an expired user token is announced before the result is handled
        try {
            if (hashMapBaseInfo != null && hashMapBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            activity.hideProgressDialog();
            if (hashMapBaseInfo.code == 200) {
                if (onlyOne) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    // RESULT_OK is set here too, so the caller sees success when the user leaves
                    // the screen later.
                    activity.setResult(Activity.RESULT_OK);
                    activity.orderNoEdit.setText("");
                    activity.deliveryOrderNoEdit.setText("");
                    activity.incubatorNoEdit.setText("");
                    activity.devNumEdit.setText("");
                }
            } else {
                onError(new ApiException(hashMapBaseInfo.msg));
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
