/*
 * Handles the reply to the receipt insert started by MedicineReceiptUploadActivity. onNext posts a
 * TokenExpireEvent on code 1002, then handleResult either shows a success toast and closes the
 * upload screen on code 200, or passes the server message to onError. onError hides the progress
 * dialog and reports the error. Exceptions from handleResult are only printed.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class ReceiptUploadObserver extends DefaultObserver<BaseInfo<Boolean>> {
    final MedicineReceiptUploadActivity activity;

    ReceiptUploadObserver(MedicineReceiptUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<Boolean> info) {
        // code 1002 means the user token has expired
        try {
            if (info != null && info.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            handleResult(info);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void handleResult(BaseInfo<Boolean> info) {
        // Hidden before the code check, so the dialog opened on submit closes whatever code comes
        // back. A transport error reaches onError, which hides it there.
        activity.hideProgressDialog();

        if (info.code == 200) {
            ToastUtils.showShort("回单上传成功");
            activity.finish();
        } else {
            onError(new ApiException(info.msg));
        }
    }

    @Override
    public void onError(Throwable e) {
        activity.hideProgressDialog();
        activity.httpError(e);
    }

    @Override
    public void onComplete() {

    }


}
