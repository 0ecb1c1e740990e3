/*
 * Handles the reply to changing one alarm's state: on code 200 it updates the clicked bean in
 * place with the new state, note and current time and redraws the list, otherwise the reply's msg
 * goes to fragment.httpError. The bean, note text and status are captured at construction because
 * the reply itself is not read for them. The progress dialog shown by updateAlertStatus is hidden
 * on both paths.
 */
package com.norravia.thd.fragment;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RecordBJListInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

class AlertStatusObserver extends DefaultObserver<BaseInfo<HashMap>> {
    final AlertFragment fragment;
    final RecordBJListInfo.ListBean bean;
    final String text;
    final String status;

    AlertStatusObserver(AlertFragment fragment, RecordBJListInfo.ListBean bean, String text, String status) {
        this.fragment = fragment;
        this.bean = bean;
        this.text = text;
        this.status = status;
    }

    @Override
    public void onNext(BaseInfo<HashMap> hashMapBaseInfo) {
        // An expired user token is announced on the event bus before the response is handled
        try {
            if (hashMapBaseInfo != null && hashMapBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            fragment.hideProgressDialog();
            if (hashMapBaseInfo.code == 200) {
                // The bean is updated only while bjList still contains it; if a refresh replaced
                // the rows while the request was pending, the change is not applied to the list.
                if (fragment.bjList.indexOf(bean) != -1) {
                    // The processed time is this device's clock when the reply arrives, formatted
                    // in the same pattern as the request times.
                    bean.alarmCtrlDatetime = fragment.simpleDateFormat.format(new Date());
                    bean.alarmClqk = text;
                    bean.alarmState = status;
                    fragment.adapter.notifyDataSetChanged();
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
        fragment.hideProgressDialog();
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
