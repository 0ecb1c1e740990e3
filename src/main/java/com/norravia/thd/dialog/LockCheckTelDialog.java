/*
 * Two-step phone check popup. Get code checks the typed number and asks the server for a code;
 * GetCodeObserver then stores the number in telStr and reveals the code input. When the code input
 * is complete, checkCode sends telStr with the code, and CheckCodeObserver saves the number and
 * closes the dialog on success. Requests run on the io scheduler and results arrive on the main
 * thread, where the observers change views and these fields.
 */
package com.norravia.thd.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.dalimao.corelibrary.VerificationCodeInput;
import com.norravia.thd.R;
import com.norravia.thd.http.HttpHelper;
import com.lxj.xpopup.core.CenterPopupView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 手机验证弹窗
 */
public class LockCheckTelDialog extends CenterPopupView {
    public LockCheckTelDialog(Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_lock_check_tel;
    }

    @Override
    public int getMinimumHeight() {
        // Minimum height is 30% of the screen, e.g. 2000 px gives 600 px.
        return (int) (ScreenUtils.getScreenHeight() * 0.3);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        View verificationLayout = findViewById(R.id.verificationLayout);
        TextView getVerifyBtn = findViewById(R.id.getVerifyBtn);
        EditText telEdit = findViewById(R.id.telEdit);
        VerificationCodeInput verificationCodeInput = findViewById(R.id.verificationCodeInput);

        // The code input stays hidden until a code request succeeds.
        verificationLayout.setVisibility(View.GONE);
        //验证码输入完成回调
        verificationCodeInput.setOnCompleteListener(content -> {
            LogUtils.e("LockCheckTelDialog", "完成输入验证码：" + content);
            checkCode(content);
        });

        getVerifyBtn.setOnClickListener(v -> {//获取验证码
            String tel = telEdit.getText().toString().trim();
            // Only emptiness, length 11 and a leading "1" are checked; the other characters are
            // not tested.
            boolean isRightFormat = !TextUtils.isEmpty(tel) && tel.length() == 11 && tel.startsWith("1");
            if (!isRightFormat) {
                ToastUtils.showShort("手机号格式错误！");
                return;
            }

            // Disabled to block repeat requests. GetCodeObserver enables it again only on failure.
            getVerifyBtn.setEnabled(false);
            // The code input is hidden again while a new request is pending and reappears only on
            // success.
            verificationLayout.setVisibility(View.GONE);
            HttpHelper.getApi().getCode(tel)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new GetCodeObserver(this, telEdit, tel, getVerifyBtn, verificationLayout));
        });

        findViewById(R.id.checkBtn).setOnClickListener(v -> {

        });
    }

    /**
     * Set only by GetCodeObserver after a successful request, so it is null until then.
     */
    String telStr;
    /**
     * True while a check request is in flight; CheckCodeObserver sets it back to false on any
     * result.
     */
    boolean isRun = false;

    //验证手机验证码
    private void checkCode(String code) {
        // A second completed input during a pending check is dropped, not queued.
        if (isRun) return;
        isRun = true;
        HttpHelper.getApi().checkCode(telStr, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CheckCodeObserver(this));
    }

}
