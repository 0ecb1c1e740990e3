/*
 * Handles the server reply to the unfollow request that RecorderWDFragment sends when gzIv is
 * tapped while isGZ is true. A reply with code 1002 posts TokenExpireEvent. Code 200 reloads the
 * day count so WDCountObserver refreshes isGZ and the icon, and posts DevCollectionEvent(false).
 * Every other code is passed to onError, which hides the progress dialog and hands the error to
 * the fragment.
 */
package com.norravia.thd.fragment.recorder;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.DevCollectionEvent;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

class DeleteFocuseObserver extends DefaultObserver<BaseInfo<HashMap>> {

    final RecorderWDFragment fragment;

    DeleteFocuseObserver(RecorderWDFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNext(@NonNull BaseInfo<HashMap> hashMapBaseInfo) {
        //登录失效时发送通知
        try {
            // Code 1002 also falls through to onError below, because it is not 200.
            if (hashMapBaseInfo != null && hashMapBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // The dialog is hidden before the code is checked, so it closes on success and on a
            // rejected reply alike.
            fragment.hideProgressDialog();
            if (hashMapBaseInfo.code == 200) {
                fragment.getWDCount();
                EventBus.getDefault().post(new DevCollectionEvent(false));
            } else {
                onError(new ApiException(hashMapBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(@NonNull Throwable e) {
        fragment.hideProgressDialog();
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
