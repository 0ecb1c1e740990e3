/*
 * Handles the reply to the print request made by PrintPermissionCallback. On success it turns the
 * returned temperature rows into PrintDataActivity.Data items, stores them in a memory cache and
 * opens PrintDataActivity with the car's name and number. An empty row list shows a toast instead.
 * Any other reply code goes to onError, which hides the progress dialog and passes the error to
 * the fragment.
 */
package com.norravia.thd.fragment.car;

import android.content.Intent;

import com.blankj.utilcode.util.CacheMemoryStaticUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.activity.PrintDataActivity;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.PrintDataInfo;
import com.norravia.thd.util.StrNullUtil;

import io.reactivex.observers.DefaultObserver;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

class PrintInfoObserver extends DefaultObserver<BaseInfo<PrintDataInfo>> {
    final PrintPermissionCallback callback;

    PrintInfoObserver(PrintPermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onNext(BaseInfo<PrintDataInfo> printDataInfoBaseInfo) {
        // Announce an expired user token before the response itself is handled
        try {
            if (printDataInfoBaseInfo != null && printDataInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A throw inside handleNext, for example from a null body, is caught and printed here. It
        // does not reach onError.
        try {
            handleNext(printDataInfoBaseInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void handleNext(BaseInfo<PrintDataInfo> printDataInfoBaseInfo) {
        // Hides the progress dialog that PrintPermissionCallback.onGranted showed before sending
        // the request.
        callback.fragment.hideProgressDialog();
        if (printDataInfoBaseInfo.code == 200) {
            List<PrintDataInfo.DevDateAndTempVoListBean> list = printDataInfoBaseInfo.data.devDateAndTempVoList;
            if (list == null || list.size() == 0) {
                ToastUtils.showShort("未查询到温度数据！");
                return;
            }
            List<PrintDataActivity.Data> data = new ArrayList<>(20);
            for (PrintDataInfo.DevDateAndTempVoListBean bean : list) {
                PrintDataActivity.Data data1 = new PrintDataActivity.Data();
                data1.dateTimeStr = bean.dateTime;
                data1.temp = StrNullUtil.emptyToTarget(bean.temp, "");
                data.add(data1);
            }
            Intent intent = new Intent(callback.fragment.getActivity(), PrintDataActivity.class);
            // The row list goes through CacheMemoryStaticUtils under this key rather than as an
            // intent extra, so PrintDataActivity must read the same key.
            CacheMemoryStaticUtils.put("PrintDataActivity-KEY", data);
            intent.putExtra("carName", callback.fragment.carName);
            intent.putExtra("carNumber", callback.fragment.carNumber);
            callback.fragment.startActivity(intent);
        } else {
            onError(new ApiException(printDataInfoBaseInfo.msg));
        }
    }

    @Override
    public void onError(Throwable e) {
        callback.fragment.hideProgressDialog();
        callback.fragment.httpError(e);
    }
}
