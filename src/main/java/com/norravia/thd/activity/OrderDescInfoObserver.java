/*
 * Applies the reply of getOrderInfo, used by the recipient view and after an order is ended. A
 * reply with code 200 and data refills dataList and goodsList in place, refreshes the adapter, and
 * shows the ended state when the first stage has status 3. Any other reply goes to onError, as
 * does any exception while applying one; onError reports it and closes the screen after 500 ms.
 * orderNo is left unchanged here, since this path is entered with it already known.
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

class OrderDescInfoObserver extends DefaultObserver<BaseInfo<OrderDescInfo>>{
    OrderDescInfoObserver(OrderDescActivity activity){
        this.activity=activity;
    }
    final OrderDescActivity activity;
    @Override
    public void onNext(@io.reactivex.annotations.NonNull BaseInfo<OrderDescInfo> orderDescInfoBaseInfo) {
        //登录已过期时发出通知
        try {
            // Code 1002 only posts TokenExpireEvent; the reply then still falls to the error
            // branch below because it is not 200.
            if (orderDescInfoBaseInfo != null && orderDescInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // A 200 reply without data counts as a failure here.
            if (orderDescInfoBaseInfo.code == 200 && orderDescInfoBaseInfo.data != null) {
                activity.dataList.clear();
                activity.dataList.addAll(orderDescInfoBaseInfo.data.devOrderAndTempDataVoList);
                activity.adapter.notifyDataSetChanged();
                if (activity.dataList.size() > 0 && activity.dataList.get(0).status == 3) {
                    activity.endOrderBtn.setText("订单已结束");
                }
                //添加返回数据
                List<OrderDescInfo.GoodsListBean> list = orderDescInfoBaseInfo.data.tmsGoodsTList;
                activity.goodsList.clear();
                if (list != null && list.size() > 0) {
                    activity.goodsList.addAll(list);
                }
            } else {
                onError(new ApiException(orderDescInfoBaseInfo.msg));
            }
            // Runs on both branches; after onError the dialog is already hidden.
            activity.getWindow().getDecorView().postDelayed(() -> {
                activity.hideProgressDialog();
            }, 500);
        } catch (Throwable e) {
            // A reply that cannot be applied, e.g. without a stage list, is a failure too.
            onError(e);
        }
    }

    @Override
    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
        activity.hideProgressDialog();
        activity.httpError(e);
        activity.getWindow().getDecorView().postDelayed(() -> {
            activity.finish();
        }, 500);
    }

    @Override
    public void onComplete() {

    }
}
