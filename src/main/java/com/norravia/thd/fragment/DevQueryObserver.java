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
 * Builds the search field's autocomplete entries from the device list and clears
 * AlertFragment.isQuery once a query ends.
 */
class DevQueryObserver extends DefaultObserver<BaseInfo<List<DevListInfo>>> {
    final AlertFragment fragment;

    DevQueryObserver(AlertFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNext(BaseInfo<List<DevListInfo>> listBaseInfo) {
        // An expired user token is announced on the event bus before the response is handled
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
                // An empty result keeps the previous suggestions rather than clearing them.
                if (listBaseInfo.data.size() > 0) {
                    fragment.strList.clear();
                    for (DevListInfo datum : listBaseInfo.data) {
                        String devNum = datum.devNum;
                        String imei = datum.imei;
                        String devName = datum.devName;
                        // Empty parts are skipped along with their separator. For example devNum
                        // "A1", imei empty and devName "X" give "A1/X". The device number always
                        // comes first, because the item click in AlertFragment takes arr[0].
                        StringBuilder sb = new StringBuilder(64);
                        sb.append(devNum);
                        if (!TextUtils.isEmpty(imei)) {
                            sb.append("/");
                            sb.append(imei);
                        }
                        if (!TextUtils.isEmpty(devName)) {
                            sb.append("/");
                            sb.append(devName);
                        }
                        fragment.strList.add(sb.toString());
                    }
                    // A new adapter is set for every result, so the dropdown shows exactly the
                    // latest list.
                    DevFilterAdapter<String> adapter = new DevFilterAdapter<>(fragment.getActivity(), android.R.layout.simple_list_item_1, fragment.strList);
                    fragment.searchEdit.setAdapter(adapter);
                    // The dropdown opens only if the user has typed something, which keeps the
                    // start-up query silent.
                    if (!TextUtils.isEmpty(fragment.searchEdit.getText().toString())) fragment.searchEdit.showDropDown();
                }
                fragment.isQuery = false;
            } else {
                // Routing through onError also clears isQuery, so later typing can query again.
                onError(new ApiException("查询失败"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A reply that cannot be handled (a 200 with no data, or the view gone) must not block
            // later queries.
            fragment.isQuery = false;
        }
    }

    @Override
    public void onError(Throwable e) {
        fragment.httpError(e);
        // The flag is cleared after the error is reported, on both network and non-200 failures.
        fragment.isQuery = false;
    }

    @Override
    public void onComplete() {

    }
}
