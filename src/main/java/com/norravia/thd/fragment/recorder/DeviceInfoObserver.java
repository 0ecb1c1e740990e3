/*
 * Renders the device info response that RecorderCSFragment.loadData requests into the fragment's
 * views, on the main thread. onNext first posts a TokenExpireEvent for code 1002, then passes
 * every response to showDevInfo. For code 200, showDevInfo fills the labels and wires the
 * end-monitor and settings buttons; any other code goes to onError. Both error routes end in
 * fragment.httpError, and the fragment reference is the only state held.
 */
package com.norravia.thd.fragment.recorder;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.activity.DeviceArgSettingActivity;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RecordCSInfo;
import com.norravia.thd.util.ShapeUtil;
import com.norravia.thd.util.StrNullUtil;
import com.lxj.xpopup.XPopup;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

/**
 * 设备信息
 */
class DeviceInfoObserver extends DefaultObserver<BaseInfo<RecordCSInfo>> {

    /**
     * Supplies the root view, resources and activity used for rendering, plus the stopMonitor,
     * devNum and httpError members that the buttons and errors call back into.
     */
    final RecorderCSFragment fragment;

    DeviceInfoObserver(RecorderCSFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNext(BaseInfo<RecordCSInfo> recordCSInfoBaseInfo) {
        // token expired: notify listeners, then still handle the response
        try {
            // The null check keeps a null response from failing here. A code of 1002 still flows
            // on to showDevInfo, where, not being 200, it is reported through onError.
            if (recordCSInfoBaseInfo != null && recordCSInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Any exception thrown while rendering is printed and dropped here rather than reaching
        // onError, for example from a null response or a null data or equipViewShowVo field.
        try {
            showDevInfo(recordCSInfoBaseInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void showDevInfo(BaseInfo<RecordCSInfo> recordCSInfoBaseInfo) {
        // The view is null before it is created or after it is gone, so a late response is ignored
        // instead of touching views.
        if (fragment.getView() == null) {
            return;
        }
        if (recordCSInfoBaseInfo.code == 200) {
            TextView status = fragment.getView().findViewById(R.id.statusTv);
            float radius = fragment.getResources().getDimension(R.dimen.x40);
            status.setBackground(ShapeUtil.getBackgroundDrawable(Color.parseColor("#FF015ED2"), Color.parseColor("#FF015ED2"), 0, radius));
            TextView name = fragment.getView().findViewById(R.id.name);
            TextView imei = fragment.getView().findViewById(R.id.imeiTV);
            TextView devName = fragment.getView().findViewById(R.id.devNameTv);
            TextView groupName = fragment.getView().findViewById(R.id.groupName);
            TextView wdRange = fragment.getView().findViewById(R.id.wdRange);//温度阈值
            TextView wdRangeName=fragment.getView().findViewById(R.id.wdRange_name);//名称
            TextView sdRange = fragment.getView().findViewById(R.id.sdRange);//湿度阈值
            TextView sdRangeName=fragment.getView().findViewById(R.id.sdRange_name);//名称
            TextView devNumber_Tv = fragment.getView().findViewById(R.id.devNumberTv);//设备编号
            TextView dlRange = fragment.getView().findViewById(R.id.dlRange);//电量阈值
            TextView sbTime = fragment.getView().findViewById(R.id.sbTime);  //上报间隔
            TextView cjTime = fragment.getView().findViewById(R.id.cjTime);//采集时间
            TextView startUpTime = fragment.getView().findViewById(R.id.startUpTime);//启停时间
            TextView newerTime = fragment.getView().findViewById(R.id.newerTime);//最新数据时间

            // The range reads lower bound, a tilde, upper bound, then the unit. Each bound goes
            // through emptyToTarget with "--" as the target, and the unit with an empty target.
            // equipViewShowVo must be non-null here.
            wdRange.setText(StrNullUtil.emptyToTarget(recordCSInfoBaseInfo.data.tempLower, "--") + "~" + StrNullUtil.emptyToTarget(recordCSInfoBaseInfo.data.tempHight, "--")+StrNullUtil.emptyToTarget(recordCSInfoBaseInfo.data.equipViewShowVo.currentTempDataUnit,"")); //温度
            sdRange.setText(StrNullUtil.emptyToTarget(recordCSInfoBaseInfo.data.rhLower, "--") + "~" + StrNullUtil.emptyToTarget(recordCSInfoBaseInfo.data.rhHight, "--")+StrNullUtil.emptyToTarget(recordCSInfoBaseInfo.data.equipViewShowVo.currentRhDataUnit,"")); //湿度
            wdRangeName.setText(StrNullUtil.emptyToTarget(recordCSInfoBaseInfo.data.equipViewShowVo.currentTempTitle,"")+"阈值");//名称
            sdRangeName.setText(StrNullUtil.emptyToTarget(recordCSInfoBaseInfo.data.equipViewShowVo.currentRhTitle,"")+"阈值");//名称

            devNumber_Tv.setText(recordCSInfoBaseInfo.data.devNum);//设备编号
            dlRange.setText(StrNullUtil.emptyToTarget(recordCSInfoBaseInfo.data.batteryLower, "--"));

            groupName.setText(recordCSInfoBaseInfo.data.groupName);
            try {
                // Integer.parseInt maps 0 to real-time reporting, -1 to no reporting and any other
                // number to minutes per report, so "15" shows "15分/次". A null or non-numeric value
                // throws NumberFormatException, and the catch shows the unknown-parameter label.
                int autosend= Integer.parseInt(recordCSInfoBaseInfo.data.autosend);
                if(autosend==0){
                    sbTime.setText("实时上报");
                }else if(autosend==-1){
                    sbTime.setText("不上报");
                }else {
                    sbTime.setText(autosend + "分/次");
                }
            }catch (Exception e){
                e.printStackTrace();
                sbTime.setText("未知上报参数");
            }

            try {
                // "30" shows "30秒"; a null or non-numeric cycle falls back to "--".
                cjTime.setText(Integer.parseInt(recordCSInfoBaseInfo.data.sendCycle) + "秒");
            }catch (Exception e){
                e.printStackTrace();
                cjTime.setText("--");
            }

            startUpTime.setText(recordCSInfoBaseInfo.data.beginMonitorTime);
            newerTime.setText(recordCSInfoBaseInfo.data.lastReportTime);

            // Only 1 and 2 have their own labels; 0, negatives and any other value show the
            // not-monitoring text.
            int monitorState = recordCSInfoBaseInfo.data.monitorState;
            if (monitorState == 1) {//监控中
                status.setText("监控中");
            } else if (monitorState == 2) {//监控中断
                status.setText("监控中断");
            } else {
                status.setText("未监控");
            }
            name.setText(recordCSInfoBaseInfo.data.username);
            devNumber_Tv.setText(recordCSInfoBaseInfo.data.devNum);
            devName.setText(recordCSInfoBaseInfo.data.devName);
            imei.setText(recordCSInfoBaseInfo.data.imei);
            // setOnClickListener replaces the previous listener, so a reload after a settings
            // change does not stack handlers. stopMonitor runs only when the user confirms the
            // dialog.
            fragment.getView().findViewById(R.id.btnEnd).setOnClickListener(v -> {
                new XPopup.Builder(fragment.getActivity())
                        .asConfirm("提示", "是否结束监控?", () -> fragment.stopMonitor())
                        .show();

            });
            // Returning with RESULT_OK under REQ_ALTER_DEVICE_ARG makes the fragment's
            // onActivityResult reload this data.
            fragment.getView().findViewById(R.id.btnSetting).setOnClickListener(v -> {
                Intent intent=new Intent(fragment.getActivity(), DeviceArgSettingActivity.class);
                intent.putExtra("devNum",fragment.devNum);
                fragment.startActivityForResult(intent, RecorderCSFragment.REQ_ALTER_DEVICE_ARG);
            });
        } else {
            // A non-200 code such as 1002 is wrapped with the server's msg and takes the same
            // route as a network failure.
            onError(new ApiException(recordCSInfoBaseInfo.msg));
        }
    }

    @Override
    public void onError(Throwable e) {
        // Both stream errors from the request and non-200 responses from showDevInfo end here.
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {


    }
}
