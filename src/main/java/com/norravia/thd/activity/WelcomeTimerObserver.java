/*
 * Receives the single tick from the splash timer, opens LoginActivity and finishes the splash
 * screen so the login screen does not return to it. On an error it shows a generic toast and
 * closes the splash.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;

import io.reactivex.observers.DefaultObserver;

class WelcomeTimerObserver extends DefaultObserver<Long> {
    final WelcomeActivity owner;
    WelcomeTimerObserver(WelcomeActivity welcomeActivity) {
        this.owner = welcomeActivity;
    }
    @Override
    public void onNext(Long aLong) {
        // The login screen is started before the splash screen finishes, so the app always has a
        // screen to show.
        ActivityUtils.startActivity(LoginActivity.class);
        owner.finish();
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.e(e);
        ToastUtils.showShort("未知错误");
        owner.finish();
    }

    @Override
    public void onComplete() {

    }
}
