/*
 * Binds incubator rows in a newer layout, showing a monitor-state icon, a box-state label,
 * temperature and humidity with units, box and device numbers, and the time part of the last
 * report. A reading turns red when its over-limit flag is set. The constructor builds one rounded
 * background drawable once and gives it to every row's status label.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.http.info.IncubatorListInfo;
import com.norravia.thd.util.ShapeUtil;
import com.norravia.thd.util.StrNullUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class BoxListNewAdapter extends CommonAdapter<IncubatorListInfo.ListBean> {

    /**
     * Built once per adapter and reused for the status label of each bound row, instead of being
     * rebuilt on every bind.
     */
    private final GradientDrawable boxStatusBG;

    public BoxListNewAdapter(Context mContext, int mLayoutId, List<IncubatorListInfo.ListBean> mDatas) {
        super(mContext, mLayoutId, mDatas);
        // getDimension returns the x5 dimension already converted to pixels for the current
        // display, and that value is used as the corner radius.
        float radius = mContext.getResources().getDimension(R.dimen.x5);
        boxStatusBG = ShapeUtil.getBackgroundDrawable(Color.parseColor("#87D068"), Color.parseColor("#87D068"), 0, radius);
    }

    @Override
    protected void convert(ViewHolder holder, IncubatorListInfo.ListBean bean, int position) {
        TextView wdTV = holder.getView(R.id.wdTv);
        TextView sdTV = holder.getView(R.id.sdTv);
        TextView boxNum = holder.getView(R.id.boxNum);
        TextView jlyNum = holder.getView(R.id.jlyNum);
        TextView timeTV = holder.getView(R.id.timeTv);
        ImageView boxStatusIV = holder.getView(R.id.statusIv);
        TextView boxStatus = holder.getView(R.id.boxStatus);
        
        boxStatus.setBackground(boxStatusBG);
        
        // monitorState is a string code and state is an int code. The two helpers below turn them
        // into an icon and a label.
        boxStatusIV.setImageResource(getIconByMonitorState(bean.monitorState));
        boxStatus.setText(getTextByBoxStatus(bean.state));

        wdTV.setText(StrNullUtil.emptyToTarget(bean.currentTempdata, "--") + "℃");
        sdTV.setText(StrNullUtil.emptyToTarget(bean.currentRhdata, "--") + "%RH");
        boxNum.setText(TextUtils.isEmpty(bean.number) ? "--" : bean.number);
        jlyNum.setText(!TextUtils.isEmpty(bean.devNum) ? bean.devNum : "--");

        // Only the second space-separated token is shown, so "D T" displays "T". A value with no
        // space makes split[1] throw, and the catch then shows "--:--:--".
        String lastReportTime = bean.lastReportTime;
        if (TextUtils.isEmpty(lastReportTime)) {
            timeTV.setText("--:--:--");
        } else {
            try {
                String[] split = lastReportTime.split(" ");
                timeTV.setText(split[1]);
            } catch (Exception e) {
                e.printStackTrace();
                timeTV.setText("--:--:--");
            }
        }
        // empty or "0" means within range
        if (TextUtils.isEmpty(bean.isOverRh) || "0".equals(bean.isOverRh)) {
            sdTV.setTextColor(Color.parseColor("#FF00EAFF"));
        } else {
            sdTV.setTextColor(Color.RED);
        }
        if (TextUtils.isEmpty(bean.isOverTemp) || "0".equals(bean.isOverTemp)) {
            wdTV.setTextColor(Color.parseColor("#FF00EAFF"));
        } else {
            wdTV.setTextColor(Color.RED);
        }
    }

    /**
     * Maps "1" to the normal icon and "2" to the alert icon. Any other value, including null, gets
     * the free icon, because equals is called on the literals.
     */
    private int getIconByMonitorState(String monitorState) {
        if ("1".equals(monitorState)) {
            return R.drawable.img_box_status_normal;
        }
        if ("2".equals(monitorState)) {
            return R.drawable.img_box_status_alert;
        }
        return R.drawable.img_box_status_free;
    }

    /**
     * Turns codes 1 to 4 into "空闲" (idle), "使用中" (in use), "待修" (awaiting repair) and "作废" (void).
     * Any other code, such as 0, keeps "未知" (unknown).
     */
    private String getTextByBoxStatus(int boxStatus) {
        String boxStatusText = "未知";
        switch (boxStatus) {
            case 1:
                boxStatusText = "空闲";
                break;
            case 2:
                boxStatusText = "使用中";
                break;
            case 3:
                boxStatusText = "待修";
                break;
            case 4:
                boxStatusText = "作废";
                break;
            default:
                break;
        }
        return boxStatusText;
    }
}
