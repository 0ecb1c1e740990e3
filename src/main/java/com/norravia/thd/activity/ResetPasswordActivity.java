/*
 * Changes the logged-in user's password from an old-password field and two new-password fields. On
 * save, the input is checked locally first. modifyPassword is then called with the user name held
 * by App, on the IO scheduler, and its result is handled on the main thread. Code 200 returns
 * RESULT_OK and closes the screen. Any other code is turned into an ApiException carrying the
 * server message and goes down the same onError path as network failures, which ends in httpError.
 */
package com.norravia.thd.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class ResetPasswordActivity extends BaseActivity {
    private EditText passEdit;
    private EditText newPassEdit1;
    private EditText newPassEdit2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initView();
    }

    @Override
    protected void initView() {
        initTitleBar("修改密码");

        passEdit = findViewById(R.id.passEdit);
        newPassEdit1 = findViewById(R.id.newPassEdit1);
        newPassEdit2 = findViewById(R.id.newPassEdit2);

        View saveBtn = findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(view -> {
            // Trimming makes whitespace-only input count as empty and also strips leading or
            // trailing spaces from the password that is sent.
            String oldPass = passEdit.getText().toString().trim();
            String newPass1 = newPassEdit1.getText().toString().trim();
            String newPass2 = newPassEdit2.getText().toString().trim();

            if (TextUtils.isEmpty(oldPass)) {
                ToastUtils.showShort("原密码不能为空！");
                return;
            }

            if (TextUtils.isEmpty(newPass1) || TextUtils.isEmpty(newPass2)) {
                ToastUtils.showShort("新密码不能为空！");
                return;
            }

            // Only equality is checked here; no length or strength rule is applied before sending.
            if (!newPass1.equals(newPass2)) {
                ToastUtils.showShort("两次输入的新密码不一样！");
                return;
            }

            // Disabling the button blocks a second request while one is in flight; both onNext and
            // onError enable it again.
            saveBtn.setEnabled(false);
            showProgressDialog();
            HttpHelper.getApi().modifyPassword(App.getUserInfo().userName, oldPass, newPass1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DefaultObserver<BaseInfo<HashMap>>() {
                        @Override
                        public void onNext(BaseInfo<HashMap> baseInfo) {
                            saveBtn.setEnabled(true);
                            hideProgressDialog();
                            // Only code 200 counts as success; for example, code 500 with a
                            // message goes to onError and is reported through httpError.
                            if (baseInfo.code == 200) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // Calls onError directly, so the button and dialog handling in
                                // onError runs a second time, which is harmless.
                                onError(new ApiException(baseInfo.msg));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            saveBtn.setEnabled(true);
                            hideProgressDialog();
                            httpError(e);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        });
    }


}
