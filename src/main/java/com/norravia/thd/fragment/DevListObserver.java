/*
 * Turns the server's device search reply into suggestions for PrintFragment's device number field.
 * A reply with code 1002 is first announced on EventBus as token expiry. A code 200 reply rebuilds
 * the fragment's shared strList, attaches it to devNumEdit through a new adapter and opens the
 * drop-down. Every reply and every error clears the fragment's isQuery flag, so the next typed
 * text can start another search.
 */
package com.norravia.thd.fragment;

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

/**
 * Created by PrintFragment.getQueryDevList and observed on the main thread, so it can touch the
 * fragment's views and fields directly.
 */
class DevListObserver extends DefaultObserver<BaseInfo<List<DevListInfo>>> {
        final PrintFragment fragment;

        DevListObserver(PrintFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onNext(@io.reactivex.annotations.NonNull BaseInfo<List<DevListInfo>> listBaseInfo) {
            //token过期时通知
            try {
                // The token expiry is only announced here. The reply still goes on below, where
                // its non-200 code sends it to onError.
                if (listBaseInfo != null && listBaseInfo.code == 1002){
                    LogUtils.e("----userTokenExpireAdvice----");
                    EventBus.getDefault().post(new TokenExpireEvent());
                }
            }catch (Throwable e){
                e.printStackTrace();
            }

            try {
                if (listBaseInfo.code == 200){
                    // An empty list keeps the previous suggestions and builds no adapter, but
                    // isQuery is still cleared.
                    if(listBaseInfo.data.size() > 0){
                        fragment.strList.clear();
                        for (DevListInfo info : listBaseInfo.data) {
                            String devNum = info.devNum;
                            String imei = info.imei;
                            String devName = info.devName;

                            // Each suggestion is devNum followed by whichever of imei and devName
                            // are non-empty, joined by slashes. For example, devNum A1, imei 86
                            // and an empty devName give A1/86.
                            StringBuilder builder = new StringBuilder(64);
                            builder.append(devNum);
                            if (!TextUtils.isEmpty(imei)){
                                builder.append("/").append(imei);
                            }
                            if (!TextUtils.isEmpty(devName)){
                                builder.append("/").append(devName);
                            }
                            fragment.strList.add(builder.toString());
                        }

                        DevFilterAdapter adapter = new DevFilterAdapter(
                                fragment.getActivity(),
                                android.R.layout.simple_list_item_1,
                                fragment.strList);
                        fragment.devNumEdit.setAdapter(adapter);
                        fragment.devNumEdit.showDropDown();

                    }
                    fragment.isQuery = false;
                }else{
                    onError(new ApiException("查询失败"));
                }
            }catch (Throwable e){
                // A reply that cannot be shown, e.g. code 200 without data, also clears isQuery.
                onError(e);
            }


        }

        @Override
        public void onError(@io.reactivex.annotations.NonNull Throwable e) {
            fragment.httpError(e);
            fragment.isQuery = false;
        }

        @Override
        public void onComplete() {

        }
    }
