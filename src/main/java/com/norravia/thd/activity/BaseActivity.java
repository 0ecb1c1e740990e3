/*
 * Base screen for the app's activities: it forces portrait, drops saved fragment state so restored
 * fragments do not overlap, and builds one non-cancelable progress dialog per activity. Subclasses
 * fill the CommonTitleBar with id bar through the title helpers and override the empty initView,
 * loadData and refreshData hooks. They pass request failures to httpError, which turns them into
 * toasts and reports an expired token over EventBus. The show and hide helpers check the dialog's
 * state, so repeated calls do nothing extra.
 */
package com.norravia.thd.activity;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

import org.greenrobot.eventbus.EventBus;

import retrofit2.HttpException;

/**
 * 基类
 */
public class BaseActivity extends RxAppCompatActivity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, which restores saved fragments from the saved-state
        // registry's bundle. Without this, restored fragments would stack under the ones
        // subclasses add again, and overlap.
        if (savedInstanceState != null) {//屏幕横竖屏切换时，避免出现重叠的fragment
            savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key").remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        // 禁止横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Created after super.onCreate because it needs the activity as its context; the show and
        // hide helpers skip all work while it is still null.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);//不可点击返回按钮取消
        progressDialog.setMessage("请稍后……");
    }

    protected void initView() {
    }

    protected void loadData() {
    }

    protected void refreshData() {
    }

    /**
     * Returns without changes when the layout has no view with id bar, so screens without a title
     * bar can still call it. The left button finishes the activity.
     */
    protected void initTitleBar(String title) {
        CommonTitleBar mBar = findViewById(R.id.bar);
        if (mBar == null) {
            return;
        }
        mBar.getCenterTextView().setText(title);
        mBar.setBackgroundColor(ActivityCompat.getColor(this, R.color.colorPrimary));
        mBar.getLeftImageButton().setOnClickListener(v -> finish());
    }

    /**
     * Same setup as initTitleBar, plus the text and click handler for the right-side label.
     */
    protected void initTitleBarWithRight(String title, String rightTitle, View.OnClickListener rightListener) {
        CommonTitleBar mBar = findViewById(R.id.bar);
        if (mBar == null) {
            return;
        }
        mBar.getCenterTextView().setText(title);
        mBar.setBackgroundColor(ActivityCompat.getColor(this, R.color.colorPrimary));
        mBar.getLeftImageButton().setOnClickListener(v -> finish());

        mBar.getRightTextView().setText(rightTitle);
        mBar.getRightTextView().setOnClickListener(rightListener);
    }


    protected void httpError(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        // Retrofit HTTP errors get one toast per status: 401, 403 and 404 have fixed messages, and
        // any other code shows the exception message.
        if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            switch (exception.code()) {
                case 401:
                    ToastUtils.showShort("接口未授权！");
                    break;
                case 403:
                    ToastUtils.showShort("服务器禁止访问！");
                    break;
                case 404:
                    ToastUtils.showShort("服务器未找到资源！");
                    break;
                default:
                    ToastUtils.showShort(throwable.getMessage());
                    break;
            }
            // A code of 500 or more first takes the default branch above, so both the
            // exception-message toast and this fixed toast are requested.
            if (exception.code() >= 500) {
                ToastUtils.showShort("服务器内部错误！");
            }
        } else if (throwable instanceof ApiException) {
            ToastUtils.showShort(throwable.getMessage());
            // The expired-token case is matched by the exact server message text. Posting
            // TokenExpireEvent lets subscribers react; if the wording changes, the event is never
            // posted.
            if ("用户token已超时".equals(throwable.getMessage())) {
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } else {
            ToastUtils.showShort("异常：" + throwable);
        }
        // Every non-null throwable is logged, whichever branch handled it.
        LogUtils.e(throwable);
    }

    protected void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            // The default text is reset because the String overload may have left another message.
            // The isShowing check keeps a second call from showing the dialog again.
            progressDialog.setMessage("请稍后……");
            progressDialog.show();
        }
    }

    protected void showProgressDialog(String msg) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    protected void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
