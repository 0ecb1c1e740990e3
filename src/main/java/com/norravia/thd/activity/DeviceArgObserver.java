/*
 * Receives the result of fetching a device's parameters, builds one editable row per parameter in
 * the activity's layout, and wires the submit button to check the edited values and send them
 * back. DeviceArgSettingActivity subscribes this observer in initView. On success it builds rows
 * with activity.addOne and later reads them back with activity.getValue by label, so the labels
 * used in both places must match exactly. Submission hands off to DeviceUpdateObserver, which
 * reaches the activity through this observer's activity field.
 */
package com.norravia.thd.activity;

import android.annotation.SuppressLint;
import android.text.InputType;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.bean.DeviceArgJson;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.DeviceArgInfo;
import com.norravia.thd.util.YzqUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

@SuppressLint("CheckResult")
class DeviceArgObserver extends DefaultObserver<BaseInfo<DeviceArgInfo>> {

    /**
     * This is the screen whose views are filled and read. DeviceUpdateObserver also reaches the
     * activity through this field.
     */
    final DeviceArgSettingActivity activity;

    DeviceArgObserver(DeviceArgSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<DeviceArgInfo> deviceArgInfoBaseInfo) {
        // Only code 200 builds the form. Any other code goes to onError, which closes the
        // activity, so a failed fetch never leaves an empty form open.
        if (deviceArgInfoBaseInfo.code == 200) {
            String batteryLower = deviceArgInfoBaseInfo.data.batteryLower;
            String rhHight = deviceArgInfoBaseInfo.data.rhHight;
            String rhLower = deviceArgInfoBaseInfo.data.rhLower;
            String tempHight = deviceArgInfoBaseInfo.data.tempHight;
            String tempLower = deviceArgInfoBaseInfo.data.tempLower;
            String devName = deviceArgInfoBaseInfo.data.devName;
            String devNum = deviceArgInfoBaseInfo.data.devNum;
            String devSendCycle = deviceArgInfoBaseInfo.data.devSendCycle;
            // One request object is made per fetch and reused by every tap of submit. Each tap
            // overwrites all its editable fields before anything is sent.
            DeviceArgJson deviceArgJson = new DeviceArgJson();
            LinearLayout ll = activity.findViewById(R.id.ll);
            // The order of these calls sets the display order of the rows. Temperature rows accept
            // signed decimals, humidity and battery rows accept unsigned decimals, and the
            // interval row accepts digits only.
            activity.addOne(ll, "设备号", devNum, InputType.TYPE_CLASS_TEXT);
            activity.addOne(ll, "标识名", devName, InputType.TYPE_CLASS_TEXT);
            activity.addOne(ll, "温度阈值下限", tempLower, InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
            activity.addOne(ll, "温度阈值上限", tempHight, InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
            activity.addOne(ll, "湿度阈值下限", rhLower, InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            activity.addOne(ll, "湿度阈值上限", rhHight, InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            activity.addOne(ll, "电池阈值下限", batteryLower, InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            activity.addOne(ll, "采集间隔(秒)", devSendCycle, InputType.TYPE_CLASS_NUMBER);
            // devNum is set once from the fetched value, because its row is disabled in addOne and
            // is never read back from the form.
            deviceArgJson.devNum = devNum;
            activity.findViewById(R.id.btnSubmit).setOnClickListener(v -> {
                // Each label passed to getValue must match the label given to addOne. Otherwise
                // getValue returns null for that field and the empty check below blocks the
                // submission.
                deviceArgJson.devName = activity.getValue(ll, "标识名");
                deviceArgJson.tempHight = activity.getValue(ll, "温度阈值上限");
                deviceArgJson.tempLower = activity.getValue(ll, "温度阈值下限");
                deviceArgJson.rhHight = activity.getValue(ll, "湿度阈值上限");
                deviceArgJson.rhLower = activity.getValue(ll, "湿度阈值下限");
                deviceArgJson.batteryLower = activity.getValue(ll, "电池阈值下限");
                deviceArgJson.devSendCycle = activity.getValue(ll, "采集间隔(秒)");
                // If any field is reported empty, a toast is shown and nothing is sent.
                if (YzqUtil.isStrEmpty(deviceArgJson.devName) ||
                        YzqUtil.isStrEmpty(deviceArgJson.tempHight) ||
                        YzqUtil.isStrEmpty(deviceArgJson.tempLower) ||
                        YzqUtil.isStrEmpty(deviceArgJson.rhHight) ||
                        YzqUtil.isStrEmpty(deviceArgJson.rhLower) ||
                        YzqUtil.isStrEmpty(deviceArgJson.batteryLower) ||
                        YzqUtil.isStrEmpty(deviceArgJson.devSendCycle)) {
                    ToastUtils.showShort("所有数值不能为空");
                    return;
                }
                // Equal bounds are rejected as well, because the test is >=. For example, lower 30
                // with upper 30 stops here, while lower 10 with upper 30 passes.
                if (YzqUtil.parseFloat(deviceArgJson.tempLower, 0) >= YzqUtil.parseFloat(deviceArgJson.tempHight, 0)) {
                    ToastUtils.showShort("温度下限不能大于温度上限");
                    return;
                }
                if (YzqUtil.parseFloat(deviceArgJson.rhLower, 0) >= YzqUtil.parseFloat(deviceArgJson.rhHight, 0)) {
                    ToastUtils.showShort("湿度下限不能大于湿度上限");
                    return;
                }
                LogUtils.e("json", GsonUtils.toJson(deviceArgJson));
                // DeviceUpdateObserver hides this dialog on both its success path and its error
                // path.
                activity.showProgressDialog();
                // The request runs on the io scheduler and its result is delivered on the main
                // thread, where DeviceUpdateObserver touches the activity's views.
                HttpHelper.getApi().updateDeviceArg(deviceArgJson)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DeviceUpdateObserver(this));
            });
        } else {
            // Reuses onError, so a non-200 response is reported and closes the screen the same way
            // a transport failure does.
            onError(new ApiException("获取设备参数失败"));
            return;
        }

    }

    @Override
    public void onError(Throwable e) {
        // The activity is finished after reporting, because without the fetched parameters there
        // is nothing to edit.
        activity.httpError(e);
        activity.finish();
    }

    @Override
    public void onComplete() {

    }
}
