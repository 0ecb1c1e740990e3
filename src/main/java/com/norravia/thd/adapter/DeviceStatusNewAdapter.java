/*
 * Binds each monitoring device to a list row. Text fields fall back to "--", the monitoring state
 * picks the label and icon, and over-limit flags turn the readings red. The fromLock flag given at
 * construction decides whether the row's switch shows. Clicking the switch passes its new state,
 * with the device's number and IMEI, to the hosting DeviceStatusListActivity, which asks for
 * confirmation.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.activity.DeviceStatusListActivity;
import com.norravia.thd.http.info.DevStatusListInfo;
import com.norravia.thd.util.StrNullUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * A row per monitoring device: number, name, IMEI, last report, state and readings. In lock mode
 * ("智能开锁") the row's switch asks DeviceStatusListActivity to send the open/close command.
 */
public class DeviceStatusNewAdapter extends CommonAdapter<DevStatusListInfo.ListBean> {

    /**
     * True for the smart-lock screen. It is fixed for the adapter's life, so every row shows or
     * hides the switch alike.
     */
    private final boolean fromLock;

    public DeviceStatusNewAdapter(Context context, int layoutId, List<DevStatusListInfo.ListBean> datas, boolean fromLock) {
        super(context, layoutId, datas);
        this.fromLock = fromLock;
    }

    /**
     * Runs on every bind, including recycled rows. Only monitorState "1" counts as monitoring, so
     * null or any other value shows "未监控" with the free icon.
     */
    @Override
    protected void convert(ViewHolder holder, DevStatusListInfo.ListBean bean, int position) {
        ((TextView) holder.getView(R.id.devNumTv)).setText(StrNullUtil.emptyToTarget(bean.devNum, "--"));
        ((TextView) holder.getView(R.id.devNameTv)).setText(StrNullUtil.emptyToTarget(bean.devName, "--"));
        ((TextView) holder.getView(R.id.imeiTv)).setText(StrNullUtil.emptyToTarget(bean.imei, "--"));
        ((TextView) holder.getView(R.id.timeTv)).setText(StrNullUtil.emptyToTarget(bean.lastReportTime, "--"));
        ((TextView) holder.getView(R.id.stateTv)).setText("1".equals(bean.monitorState) ? "监控中" : "未监控");
        ((ImageView) holder.getView(R.id.statusIv)).setImageResource("1".equals(bean.monitorState)
                ? R.drawable.img_box_status_normal : R.drawable.img_box_status_free);

        TextView wdTv = holder.getView(R.id.wdTv);
        TextView sdTv = holder.getView(R.id.sdTv);
        // An empty reading still gets its unit, e.g. a null temperature shows "--℃".
        wdTv.setText(StrNullUtil.emptyToTarget(bean.currentTempdata, "--") + "℃");
        sdTv.setText(StrNullUtil.emptyToTarget(bean.currentRhdata, "--") + "%RH");
        // Null, empty or "0" keeps the reading dark gray (#333333), and any other flag, e.g. "1",
        // shows it red.
        wdTv.setTextColor(TextUtils.isEmpty(bean.isOverTemp) || "0".equals(bean.isOverTemp) ? Color.parseColor("#333333") : Color.RED);
        sdTv.setTextColor(TextUtils.isEmpty(bean.isOverRh) || "0".equals(bean.isOverRh) ? Color.parseColor("#333333") : Color.RED);

        Switch lockSwitch = holder.getView(R.id.lockSwitch);
        lockSwitch.setVisibility(fromLock ? View.VISIBLE : View.GONE);
        // When the click fires the switch has already toggled, so checked means the user asked to
        // open: true gives "开锁" and false gives "关锁". The cast needs mContext to be a
        // DeviceStatusListActivity.
        lockSwitch.setOnClickListener(v -> ((DeviceStatusListActivity) mContext).showConfirmDialog(mContext,
                lockSwitch.isChecked() ? "开锁" : "关锁", lockSwitch.isChecked(), bean.devNum, bean.imei));
    }
}
