/*
 * Runs after the Bluetooth permission request started by CarWDFragment's print button. When
 * granted, it shows a progress dialog and asks the server for print data covering the fragment's
 * car id and current startTime/endTime, with settings taken from PrintConfigUtil.
 * PrintInfoObserver handles the reply. When denied, it only shows a toast.
 */
package com.norravia.thd.fragment.car;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.util.PrintConfigUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

class PrintPermissionCallback implements PermissionUtils.SimpleCallback {
    final CarWDFragment fragment;

    PrintPermissionCallback(CarWDFragment carWDFragment) {
        this.fragment = carWDFragment;
    }

    @Override
    public void onGranted() {
        int printJG = PrintConfigUtil.getConfig().printJG;
        // The config's dataSortAscending value is passed as the last argument of carPrintTemp.
        int time = PrintConfigUtil.getConfig().dataSortAscending;
        fragment.showProgressDialog();
        HttpHelper.getApi().carPrintTemp(fragment.id,
                printJG,
                fragment.startTime, fragment.endTime, time)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PrintInfoObserver(this));
    }

    @Override
    public void onDenied() {
        ToastUtils.showShort("无法获取蓝牙权限，不能使用蓝牙打印机");
    }
}
