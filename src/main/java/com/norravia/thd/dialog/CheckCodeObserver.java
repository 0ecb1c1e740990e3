/*
 * Handles the server reply to a code check for LockCheckTelDialog. On code 200 it hides the
 * keyboard, saves the dialog's phone number through LockSPUtil and closes the dialog. Any other
 * code goes to onError.
 */
package com.norravia.thd.dialog;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.util.LockSPUtil;

import io.reactivex.observers.DefaultObserver;

class CheckCodeObserver extends DefaultObserver<BaseInfo<String>> {
    final LockCheckTelDialog dialog;

    CheckCodeObserver(LockCheckTelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onNext(BaseInfo<String> baseInfo) {
        // Clearing the flag first lets checkCode send again once any reply arrives; onError clears
        // it for network failures too.
        dialog.isRun = false;
        if (baseInfo.code == 200) {
            KeyboardUtils.hideSoftInput(dialog.getPopupImplView());
            ToastUtils.showShort("验证成功");
            LockSPUtil.saveTel(dialog.telStr);

            dialog.dismiss();
        } else {
            // Non-200 replies go through onError, so both failure paths share the reset and the
            // toast.
            onError(new ApiException(baseInfo.msg));
        }
    }

    @Override
    public void onError(Throwable e) {
        dialog.isRun = false;
        LogUtils.e(e);
        ToastUtils.showShort("验证失败，请重试");
    }

    @Override
    public void onComplete() {
    }
}
