/*
 * Shows one recorder device's details. initView reads devNum and imei from the arguments and calls
 * loadData, which requests the device info on an IO thread and delivers it on the main thread to
 * DeviceInfoObserver. stopMonitor sends a stop request behind a progress dialog, and
 * StopMonitorObserver handles the reply. A RESULT_OK return from the settings screen reloads the
 * info.
 */
package com.norravia.thd.fragment.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.HttpHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RecorderCSFragment extends BaseFragment {

    /**
     * Request code for opening the device setting screen. Only a RESULT_OK return with this code
     * reloads the device info. DeviceInfoObserver starts that screen with it.
     */
    static final int REQ_ALTER_DEVICE_ARG = 0x1111;
    /**
     * Package-private so DeviceInfoObserver can pass it to the settings screen.
     */
    String devNum;

    private String imei;

    @Override
    public void initView() {
        // Arguments are required; a fragment created without a Bundle fails on the first
        // getString.
        Bundle bundle = getArguments();
        devNum = bundle.getString("devNum");
        imei = bundle.getString("imei");
        loadData();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_recorder_cs;
    }

    @Override
    protected void refreshData() {

    }

    @Override
    protected void loadData() {
        // Each call subscribes a new DeviceInfoObserver, so a reload renders fresh results into
        // the same views.
        HttpHelper.getApi().getDevInfo("", devNum, imei,App.getUserInfo().groupCode,"","")
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeviceInfoObserver(RecorderCSFragment.this));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode && requestCode == REQ_ALTER_DEVICE_ARG) {
            LogUtils.e(getClass().getSimpleName(),"onActivityResult", resultCode);
            loadData();
        }
    }

    /**
     * 停止监控
     */
    public void stopMonitor() {
        // StopMonitorObserver hides this dialog on every outcome: success, a failure code or a
        // stream error.
        showProgressDialog();
        HttpHelper.getApi().stopMonitor(devNum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StopMonitorObserver(this));
    }

    public void reLoadData() {
        loadData();
    }

}
