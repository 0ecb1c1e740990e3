/*
 * Fills the autocomplete suggestions of devSearch from a device query reply. Each DevListInfo
 * becomes a string of devNum, imei and devName joined by "/", with empty parts left out, and goes
 * into the activity's strList. That list backs the suggestion adapter and is also split by the
 * activity's item click handler to recover devNum. isQuery is cleared on success and in onError,
 * and every failure path here goes through onError. This releases the guard that afterTextChanged
 * checks before sending another query.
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

class DeviceQueryObserver extends DefaultObserver<BaseInfo<List<DevListInfo>>> {
    final DeviceStatusListActivity activity;

    DeviceQueryObserver(DeviceStatusListActivity activity){
        this.activity = activity;
    }@Override public void onError(Throwable t) {
        activity.httpError(t);
        activity.isQuery = false;
    }@Override public void onComplete() { }

    @Override public void onNext(BaseInfo<List<DevListInfo>> listBaseInfo) {
        // token 过期时通知重新登录
        try {
            if(listBaseInfo != null && listBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if(listBaseInfo.code == 200) {
                // An empty result keeps the previous suggestions and adapter; only isQuery is
                // reset.
                if(listBaseInfo.data.size()>0) {
                    activity.strList.clear();
                    for (DevListInfo info : listBaseInfo.data) {
                        String devNum = info.devNum;
                        String imei = info.imei;
                        String devName = info.devName;
                        // With devNum "A1", an empty imei and devName "B2", the entry is "A1/B2";
                        // devNum always comes first, so splitting on "/" and taking the first part
                        // gives it back.
                        StringBuilder sb = new StringBuilder(64);
                        sb.append(devNum);
                        if(!TextUtils.isEmpty(imei)){
                            sb.append("/").append(imei);
                        }
                        if(!TextUtils.isEmpty(devName)){
                            sb.append("/").append(devName);
                        }
                        activity.strList.add(sb.toString());
                    }

                    // A new adapter is built on each reply over the same strList that was just
                    // refilled.
                    DevFilterAdapter adapterQuery = new DevFilterAdapter(activity,
                            android.R.layout.simple_list_item_1, activity.strList);
                    activity.devSearch.setAdapter(adapterQuery);
                    // The dropdown opens only when the box has text, so a query sent while the box
                    // is empty fills the suggestions without showing them.
                    if(!TextUtils.isEmpty(activity.devSearch.getText().toString())) {
                        activity.devSearch.showDropDown();
                    }
                }

                activity.isQuery = false;
            } else {
                onError(new ApiException("查询失败"));
            }
        } catch (Throwable e) {
            // A reply that cannot be shown, e.g. code 200 without data, also clears isQuery.
            onError(e);
        }
    }
}
