/*
 * Handles the reply to the end-order request sent by EndTimeSelectListener, and reaches the screen
 * through that listener's activity field. Code 1002 posts a TokenExpireEvent. Code 200 shows the
 * ended state and reloads the order through getOrderInfo, which refills the stage list. Any other
 * code goes to onError, which reports the error but leaves the screen open.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.OrderDescInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class EndOrderObserver extends DefaultObserver<BaseInfo<OrderDescInfo>> {
    EndOrderObserver(EndTimeSelectListener listener){
        this.listener=listener;
    }
    /**
     * Kept only to reach the owning OrderDescActivity and its package-visible fields.
     */
    final EndTimeSelectListener listener;
    @Override
    public void onNext(@io.reactivex.annotations.NonNull BaseInfo<OrderDescInfo> orderDescInfoBaseInfo) {
        //登录已过期时发出通知
        try {
            if (orderDescInfoBaseInfo != null && orderDescInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // The dialog is hidden before the reply is inspected, so it is dismissed even when a
            // null reply makes the code check throw and only a stack trace is printed.
            listener.activity.hideProgressDialog();
            if (orderDescInfoBaseInfo.code == 200) {
                ToastUtils.showShort("结束订单成功！");
                listener.activity.endOrderBtn.setText("订单已结束");
                listener.activity.getOrderInfo(listener.activity.orderNo);
            } else {
                onError(new ApiException(orderDescInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
        listener.activity.hideProgressDialog();
        listener.activity.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
