/*
 * Handles the server reply to a request for a verification code. On code 200 it stores the number
 * in the dialog, greys the button and shows the code input. On failure it enables the button again
 * so the user can ask once more. Its fields are the views and number captured when the request was
 * made.
 */
package com.norravia.thd.dialog;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.HashMap;

class GetCodeObserver extends DefaultObserver<BaseInfo<HashMap>> {

    final LockCheckTelDialog dialog;
    final EditText telEdit;
    final String tel;
    final TextView getVerifyBtn;
    final View verificationLayout;

    GetCodeObserver(LockCheckTelDialog dialog, EditText telEdit, String tel, TextView getVerifyBtn, View verificationLayout) {
        this.dialog = dialog;
        this.telEdit = telEdit;
        this.tel = tel;
        this.getVerifyBtn = getVerifyBtn;
        this.verificationLayout = verificationLayout;
    }

    @Override
    public void onNext(BaseInfo<HashMap> baseInfo) {
        if (baseInfo.code == 200) {
            KeyboardUtils.hideSoftInput(telEdit);
            // checkCode later sends telStr with the code. The number checked is therefore the one
            // that got a code, not whatever is typed in the box by then.
            dialog.telStr = tel;
            // After success the button stays disabled; the grey colour is its only visual cue.
            getVerifyBtn.setTextColor(Color.LTGRAY);
            verificationLayout.setVisibility(View.VISIBLE);
            ToastUtils.showShort("获取验证码成功");
        } else {
            onError(new ApiException(baseInfo.msg));
        }
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.e(e);
        // Non-200 replies arrive here through onNext as well, so every failure makes the button
        // clickable again.
        getVerifyBtn.setEnabled(true);
        ToastUtils.showShort("获取验证码失败");
    }

    @Override
    public void onComplete() {
    }
}
