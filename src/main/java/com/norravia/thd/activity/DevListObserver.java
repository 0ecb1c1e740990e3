/*
 * Handles device search results for devNumEdit. Each device becomes one dropdown row, joined with
 * "/" from devNum, imei and devName, where empty imei or devName values are left out. It then sets
 * a new adapter and opens the dropdown. Every path through onNext and onError clears
 * activity.isQuery, so the next keystroke can search again.
 */
package com.norravia.thd.activity;

import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.adapter.DevFilterAdapter;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.DevListInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

class DevListObserver extends DefaultObserver<BaseInfo<List<DevListInfo>>> {
    final AddOrderActivity activity;

    DevListObserver(AddOrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<List<DevListInfo>> listBaseInfo) {
        // an expired user token is announced before the result is handled
        try {
            if (listBaseInfo != null && listBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (listBaseInfo.code == 200) {
                // An empty result keeps the previous rows and adapter.
                if (listBaseInfo.data.size() > 0) {
                    activity.strList.clear();
                    for (DevListInfo info : listBaseInfo.data) {
                        String devNum = info.devNum;
                        String imei 
                                = info.imei;
                        String devName = info.devName;
                        // For example, devNum "D1" with an empty imei and devName "Probe" gives
                        // "D1/Probe".
                        StringBuilder sb = new StringBuilder(64);
                        sb.append(devNum);
                        if (!TextUtils.isEmpty(imei)) {
                            sb.append("/").append(imei);
                        }
                        if (!TextUtils.isEmpty(devName)) {
                            sb.append("/").append(devName);
                        }
                        activity.strList.add(sb.toString());
                    }
                    DevFilterAdapter<String> adapter = new DevFilterAdapter<>(activity, android.R.layout.simple_list_item_1, activity.strList);
                    activity.devNumEdit.setAdapter(adapter);
                    activity.devNumEdit.showDropDown();
                }
                activity.isQuery = false;
            } else {
                // A reply code other than 200 goes through onError, which shows the failure and
                // also clears isQuery.
                onError(new ApiException("查询失败"));
            }
        } catch (Throwable e) {
            // A reply that cannot be shown, e.g. code 200 without data, also clears isQuery.
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        activity.httpError(e);
        activity.isQuery = false;
    }

    @Override
    public void onComplete() {

    }
}
