/*
 * Applies the stage list returned by devOrderInfo when the screen was opened by order id rather
 * than as the recipient. On code 200 it refills dataList and goodsList in place, refreshes the
 * adapter and takes orderNo from the first stage. Any other code goes to onError, and so does any
 * exception thrown while applying the reply. onError reports the failure and then closes the
 * screen.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.OrderDescInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

class NormalOrderObserver extends DefaultObserver<BaseInfo<OrderDescInfo>> {
    NormalOrderObserver(OrderDescActivity activity){this.activity=activity;}
    final OrderDescActivity activity;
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
            if (orderDescInfoBaseInfo.code == 200) {
                activity.dataList.clear();
                activity.dataList.addAll(orderDescInfoBaseInfo.data.devOrderAndTempDataVoList);
                activity.adapter.notifyDataSetChanged();
                if (activity.dataList.size() > 0) {
                    // The report menu refuses to run while orderNo is empty, so a reply with no
                    // stages leaves it unusable.
                    activity.orderNo = activity.dataList.get(0).orderNo;
                }
                //添加返回数据
                List<OrderDescInfo.GoodsListBean> list = orderDescInfoBaseInfo.data.tmsGoodsTList;
                // Cleared even when the reply has no goods, so goods from an earlier load are
                // never printed with this one.
                activity.goodsList.clear();
                if (list != null && list.size() > 0) {
                    activity.goodsList.addAll(list);
                }
            } else {
                onError(new ApiException(orderDescInfoBaseInfo.msg));
            }
            // Runs on both the success and the error branch; on error, onError has already hidden
            // the dialog once.
            activity.getWindow().getDecorView().postDelayed(() -> {
                activity.hideProgressDialog();
            }, 500);
        } catch (Throwable e) {
            // A reply that cannot be applied, e.g. code 200 without data, is a failure too.
            onError(e);
        }

    }

    @Override
    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
        activity.hideProgressDialog();
        activity.httpError(e);
        // The screen closes 500 ms after the error is reported, so any failed load, including one
        // routed here from onNext, ends the activity.
        activity.getWindow().getDecorView().postDelayed(() -> {
            activity.finish();
        }, 500);
    }

    @Override
    public void onComplete() {

    }
}
