/*
 * Takes the company lists loaded when AddOrderActivity starts and makes them the dropdown data for
 * the shipper, delivery and receiver fields. It replaces the activity's bean lists and rebuilds
 * the name lists from them in the same order. It then sets a new DevFilterAdapter on each field.
 * On the first load only, it adds watchers that reopen a dropdown when its field is emptied.
 * Failures go to onError, which hides the progress dialog and passes the error to the activity.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.adapter.DevFilterAdapter;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.info.AppPrintCommonInfo;
import com.norravia.thd.http.info.BaseInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

class BaseDataObserver extends DefaultObserver<BaseInfo<AppPrintCommonInfo>> {
    /**
     * Holds the activity whose lists and fields this observer overwrites.
     */
    final AddOrderActivity activity;

    BaseDataObserver(AddOrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<AppPrintCommonInfo> appPrintCommonInfoBaseInfo) {
        // an expired user token is announced before the result is handled
        try {
            if (appPrintCommonInfoBaseInfo != null && appPrintCommonInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            activity.hideProgressDialog();
            try {
                // If the data object is missing, this line throws and onError handles it; the
                // lists are not touched in that case.
                List<AppPrintCommonInfo.ForwardingBean> forwarding = appPrintCommonInfoBaseInfo.data.forwarding;
                List<AppPrintCommonInfo.DeliveryBean> delivery = appPrintCommonInfoBaseInfo.data.delivery;
                List<AppPrintCommonInfo.ReceiveBean> receive = appPrintCommonInfoBaseInfo.data.receive;
                // Bean lists are cleared and refilled. The name lists below are cleared too and
                // built from the same lists in the same order, and the item clicks rely on
                // matching indexes.
                activity.forwardingList.clear();
                activity.forwardingList.addAll(forwarding);
                activity.receiveList.clear();
                activity.receiveList.addAll(receive);
                activity.deliveryList.clear();
                activity.deliveryList.addAll(delivery);
                activity.forwardingCompanyList.clear();
                activity.deliveryCompanyList.clear();
                activity.receiveCompanyList.clear();

                // The name shown for each company is its content field.
                for (AppPrintCommonInfo.ForwardingBean forwardingBean : forwarding) {
                    activity.forwardingCompanyList.add(forwardingBean.content);
                }

                for (AppPrintCommonInfo.DeliveryBean deliveryBean : delivery) {
                    activity.deliveryCompanyList.add(deliveryBean.content);
                }

                for (AppPrintCommonInfo.ReceiveBean receiveBean : receive) {
                    activity.receiveCompanyList.add(receiveBean.content);
                }

                DevFilterAdapter<String> forwardingAdapter = new DevFilterAdapter<>(activity, R.layout.self_list_item_line, activity.forwardingCompanyList);

                DevFilterAdapter<String> deliveryAdapter = new DevFilterAdapter<>(activity, R.layout.self_list_item_line, activity.deliveryCompanyList);
                DevFilterAdapter<String> receiveAdapter = new DevFilterAdapter<>(activity, R.layout.self_list_item_line, activity.receiveCompanyList);
                // The watchers are added with the first lists only (no adapter yet), so a reload
                // does not stack them.
                if (activity.forwardingUnitEdit.getAdapter() == null) {
                    activity.forwardingUnitEdit.addTextChangedListener(new ForwardingTextWatcher(this));
                    activity.deliveryCompanyEdit.addTextChangedListener(new DeliveryTextWatcher(this));
                    activity.receiveCompanyEdit.addTextChangedListener(new ReceiveTextWatcher(this));
                }
                // Each load installs new adapters in place of the previous ones.
                activity.forwardingUnitEdit.setAdapter(forwardingAdapter);
                activity.deliveryCompanyEdit.setAdapter(deliveryAdapter);
                activity.receiveCompanyEdit.setAdapter(receiveAdapter);
            } catch (Exception e) {
                onError(e);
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
