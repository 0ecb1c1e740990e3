/*
 * Base for fragments that inflate the layout from getLayoutRes, build a non-cancelable progress
 * dialog once the view exists, and then call initView. Because the dialog is built in
 * onViewCreated, the show and hide methods do nothing before that point. httpError sorts a failure
 * by type: Retrofit HTTP errors get a toast chosen by status code, and ApiException shows its own
 * message and may post TokenExpireEvent. Any other throwable shows its string form, and every
 * non-null throwable is logged afterwards.
 */
package com.norravia.thd.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.trello.rxlifecycle2.components.support.RxFragment;

import org.greenrobot.eventbus.EventBus;

import retrofit2.HttpException;

public abstract class BaseFragment extends RxFragment {

    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here would give the view a parent too early.
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built from getActivity(), so the fragment must be attached. Because it can't be
        // cancelled with the back key, each show needs a matching hideProgressDialog.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("请稍后……");

        // initView runs after the dialog exists, so subclasses may call showProgressDialog from
        // it.
        initView();
    }

    public void httpError(Throwable throwable) {
        // A null throwable returns early with no toast and no log entry.
        if (throwable == null) {
            return;
        }

        if (throwable instanceof HttpException) {
            // 接口Http异常
            HttpException httpException = (HttpException) throwable;
            int code = httpException.code();

            // For example, a 404 shows the not-found toast, while a 500 falls to the default
            // branch and shows the exception's own message.
            switch (code) {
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
        } else if (throwable instanceof ApiException) {
            ApiException apiException = (ApiException) throwable;
            ToastUtils.showShort(apiException.getMessage());

            // Token expiry is detected only by an exact match on the message text; any other
            // wording shows the toast without posting the event.
            if ("用户token已超时".equals(apiException.getMessage())) {
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } else {
            ToastUtils.showShort("异常：" + throwable);
        }

        // Runs for every non-null throwable, after whichever toast was shown.
        LogUtils.e(throwable);
    }

    /**
     * 显示加载dialog
     */
    public void showProgressDialog() {
        // The isShowing check stops repeated calls from showing it again. The default message is
        // reset because the other overload may have left custom text.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage("请稍后……");
            progressDialog.show();
        }
    }

    /**
     * 显示加载对话框
     * @param msg 提示内容
     */
    public void showProgressDialog(String msg) {
        // The message is replaced only when the dialog is not already showing; a call during
        // display keeps the old text.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    /**
     * 隐藏加载dialog
     */
    public void hideProgressDialog() {
        // Calling this when nothing is showing does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 获取布局id
     * @return xml id
     */
    public abstract int getLayoutRes();

    /**
     * 初始化视图
     */
    public abstract void initView();

    /**
     * 加载数据
     */
    protected abstract void loadData();

    /**
     * 刷新
     */
    protected abstract void refreshData();
}
