/*
 * Completes updateLockState. It closes the progress dialog, posts TokenExpireEvent on code 1002,
 * and shows a success toast only when the reported state was 0; an open report shows no toast
 * here. Errors close the dialog and go to the activity's httpError.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.info.BaseInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class UpdateLockStateObserver extends DefaultObserver<BaseInfo<Object>> {
    final BleLockActivity activity;
    /**
     * Fixed when updateLockState creates the observer, so the toast matches the state that was
     * sent rather than whatever the lock reports later.
     */
    final int lockState;

    UpdateLockStateObserver(BleLockActivity activity, int lockState){
        this.activity = activity;
        this.lockState = lockState;
    }

    @Override
    public void onNext(BaseInfo<Object> baseInfo) {
        // code 1002 表示登录令牌失效
        try {
            if (baseInfo != null && baseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            activity.hideProgressDialog();

            if(lockState == 0){
                ToastUtils.showShort("关锁成功！");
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
    public void onComplete() {}
}
