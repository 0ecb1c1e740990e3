/*
 * Binds incubator rows, each showing a name, temperature and humidity with unit suffixes, a box
 * number, a device number and two status icons. The icons are set in two passes inside convert.
 * The first pass compares each reading with its stored limits. The second pass sets both icons
 * again based only on whether a reading is present. The caller supplies the row layout id.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.http.info.IncubatorListInfo;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class BoxListAdapter extends CommonAdapter<IncubatorListInfo.ListBean> {

    public BoxListAdapter(Context mContext, int mLayoutId, List<IncubatorListInfo.ListBean> mDatas) {
        super(mContext, mLayoutId, mDatas);
    }

    @Override
    protected void convert(ViewHolder holder, IncubatorListInfo.ListBean incubatorBean, int position) {
        TextView nameTV = holder.getView(R.id.name);
        TextView wdTV = holder.getView(R.id.wdTv);
        TextView sdTV = holder.getView(R.id.sdTv);
        TextView boxNum = holder.getView(R.id.boxNum);
        TextView jlyNum = holder.getView(R.id.jlyNum);
        ImageView wdIV = holder.getView(R.id.wdIV);
        ImageView sdIV = holder.getView(R.id.sdIV);
        nameTV.setText(incubatorBean.name);
        // Empty or null readings show as zero with the unit, so a null currentTempdata shows "0℃"
        // and "21.5" shows "21.5℃".
        wdTV.setText(TextUtils.isEmpty(incubatorBean.currentTempdata) ? "0℃" : incubatorBean.currentTempdata + "℃");
        sdTV.setText(TextUtils.isEmpty(incubatorBean.currentRhdata) ? "0%RH" : incubatorBean.currentRhdata + "%RH");
        // A missing box number or device number shows "暂无" ("none") instead of a blank.
        boxNum.setText(TextUtils.isEmpty(incubatorBean.number) ? "暂无" : incubatorBean.number);
        jlyNum.setText(!TextUtils.isEmpty(incubatorBean.devNum) ? incubatorBean.devNum : "暂无");
        // The range comparison runs only when both limits and the current value are non-empty.
        // Otherwise the neutral temperature icon is used.
        if (TextUtils.isEmpty(incubatorBean.tempHight) || TextUtils.isEmpty(incubatorBean.tempLower) || TextUtils.isEmpty(incubatorBean.currentTempdata)) {
            wdIV.setImageResource(R.drawable.img_icon_wd_n);
        } else {
            float currentTemp = Float.parseFloat(incubatorBean.currentTempdata);
            float hightTemp = Float.parseFloat(incubatorBean.tempHight);
            float lowTemp = Float.parseFloat(incubatorBean.tempLower);
            // Both bounds are inclusive. With a lower limit of 2 and an upper limit of 8, a
            // reading of 8 keeps img_icon_wd_n and 8.5 selects img_icon_wd_cb.
            if (currentTemp <= hightTemp && currentTemp >= lowTemp) {
                wdIV.setImageResource(R.drawable.img_icon_wd_n);
            } else {
                wdIV.setImageResource(R.drawable.img_icon_wd_cb);
            }
        }
        if (TextUtils.isEmpty(incubatorBean.rhHight) || TextUtils.isEmpty(incubatorBean.rhLower) || TextUtils.isEmpty(incubatorBean.currentRhdata)) {
            sdIV.setImageResource(R.drawable.img_icon_sd_n);
        } else {
            float currentRH = Float.parseFloat(incubatorBean.currentRhdata);
            float hightRH = Float.parseFloat(incubatorBean.rhHight);
            float lowRH = Float.parseFloat(incubatorBean.rhLower);
            if (currentRH <= hightRH && currentRH >= lowRH) {
                sdIV.setImageResource(R.drawable.img_icon_sd_n);
            } else {
                wdIV.setImageResource(R.drawable.img_icon_sd_cb);
            }
        }

        // This pass runs last, so the icons that stay on screen depend only on presence: an empty
        // reading gets the *_no icon and a present reading gets the *_n icon.
        if (TextUtils.isEmpty(incubatorBean.currentTempdata)) {
            wdIV.setImageResource(R.drawable.img_icon_wd_no);
        } else {
            wdIV.setImageResource(R.drawable.img_icon_wd_n);
        }
        if (TextUtils.isEmpty(incubatorBean.currentRhdata)) {
            sdIV.setImageResource(R.drawable.img_icon_sd_no);
        } else {
            sdIV.setImageResource(R.drawable.img_icon_sd_n);
        }
    }
}
