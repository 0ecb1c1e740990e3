/*
 * Receives the alarm-count response for the home screen, writes its totalCount into the 报警 tile of
 * HomeFragment's shared modelList, and refreshes the grid adapter. A 1002 code first posts a
 * TokenExpireEvent, and every code other than 200 is then passed to the fragment's httpError.
 */
package com.norravia.thd.fragment;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.bean.HomeMenuModel;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RecordBJCountInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class HomeAlertCountObserver extends DefaultObserver<BaseInfo<RecordBJCountInfo>> {
    final HomeFragment homeFragment;

    HomeAlertCountObserver(HomeFragment fragment) {
        homeFragment = fragment;
    }

    @Override
    public void onNext(BaseInfo<RecordBJCountInfo> recordBJCountInfoBaseInfo) {

        //登录失效时通知
        try {
            // This check sits in its own try so nothing here can stop the update below. A 1002
            // response still falls through to the non-200 branch and reaches onError.
            if (recordBJCountInfoBaseInfo != null && recordBJCountInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // A null response throws here and is only printed, so neither the tile nor httpError
            // is touched.
            if (recordBJCountInfoBaseInfo.code == 200) {

                for(HomeMenuModel model: homeFragment.modelList) {

                    if ("报警".equals(model.title)) {

                        model.number = String.valueOf(recordBJCountInfoBaseInfo.data.totalCount);

                        homeFragment.homeMenuAdapter.notifyDataSetChanged();

                        // Only the first tile with this title is updated.
                        break;
                    }

                }

            } else{
                onError(new ApiException(recordBJCountInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e) {

        homeFragment.httpError(e);

    }

    @Override
    public void onComplete() {

    }
}
