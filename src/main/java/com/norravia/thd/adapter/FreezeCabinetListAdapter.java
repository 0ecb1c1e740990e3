/*
 * Binds freezer cabinet records to RecyclerView rows: name and number, a text label for the
 * numeric state, a photo loaded with Glide, and a summary of the monitoring devices in
 * devCurrentStates. With no devices every reading shows "--". With one device, its primary and
 * secondary temperature and humidity readings are combined. With two or more, only the first two
 * entries are read, pairing the first device's reading with the second's. Temperature and humidity
 * text turns red when any shown device reports an over-limit flag above zero.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norravia.thd.R;
import com.norravia.thd.http.info.FreezeCabinetLisInfo;
import com.norravia.thd.util.ShapeUtil;
import com.norravia.thd.util.StrNullUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class FreezeCabinetListAdapter extends CommonAdapter<FreezeCabinetLisInfo.ListBean> {

    private final GradientDrawable bgJKZ;
    private final GradientDrawable bgWJK;
    private final GradientDrawable boxStatusBG;

    public FreezeCabinetListAdapter(Context context, int layoutId, List<FreezeCabinetLisInfo.ListBean> datas) {
        super(context, layoutId, datas);
        float radius = context.getResources().getDimension(R.dimen.x15);
        bgJKZ = ShapeUtil.getBackgroundDrawable(
                Color.parseColor("#67C239"),
                Color.parseColor("#67C239"),
                1, radius);
        bgWJK = ShapeUtil.getBackgroundDrawable(
                Color.parseColor("#FF5400"),
                Color.parseColor("#FF5400"),
                1, radius);
        float boxRadius = context.getResources().getDimension(R.dimen.x5);
        // Built once here and shared by every row's state label, so binding allocates no
        // drawables.
        boxStatusBG = ShapeUtil.getBackgroundDrawable(
                Color.parseColor("#87D068"),
                Color.parseColor("#87D068"),
                0, boxRadius);
    }

    @Override
    protected void convert(ViewHolder holder, FreezeCabinetLisInfo.ListBean listBean, int position) {

        //设置标题
        TextView nameTv = holder.getView(R.id.nameTv);
        TextView numberTv = holder.getView(R.id.numberTv);
        TextView boxStatusTv = holder.getView(R.id.boxStatus);
        nameTv.setText(listBean.name);
        numberTv.setText(listBean.number);

        TextView devNumberTv = holder.getView(R.id.devNumberTv);
        TextView timeTv = holder.getView(R.id.timeTv);
        TextView dlTv = holder.getView(R.id.dlTv);
        TextView dwTv = holder.getView(R.id.dw);
        TextView wdTv = holder.getView(R.id.wdTv);
        TextView sdTv = holder.getView(R.id.sdTv);
        ImageView iv = holder.getView(R.id.iv);

        //冻存状态
        boxStatusTv.setBackground(boxStatusBG);
        // getTextByBoxStatus maps codes 1 to 4 to fixed labels and anything else to 未知.
        boxStatusTv.setText(getTextByBoxStatus(listBean.state));
        //柜子图片
        if (!TextUtils.isEmpty(listBean.imgUrl)) {
            Glide.with(mContext).load(listBean.imgUrl).
                    diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(iv);
        } else {
            Glide.with(mContext).load(R.drawable.img_freeze_cabinet_exp).into(iv);
        }

        List<FreezeCabinetLisInfo.ListBean.DevCurrentStatesBean>
                devCurrentStates = listBean.devCurrentStates;
        // Every field is reset here, including the colors and the unit, because rows are recycled
        // and would otherwise keep values from a previous cabinet.
        if (devCurrentStates == null || devCurrentStates.size() == 0) {
            devNumberTv.setText("--");
            timeTv.setText("--");
            dlTv.setText("--");
            dwTv.setText("");
            wdTv.setText("--");
            sdTv.setText("--");
            wdTv.setTextColor(Color.parseColor("#0472FC"));
            sdTv.setTextColor(Color.parseColor("#333333"));
        } else if (devCurrentStates.size() == 1) {
            try {
                FreezeCabinetLisInfo.ListBean.DevCurrentStatesBean statesBean
                        = devCurrentStates.get(0);
                devNumberTv.setText(TextUtils.isEmpty(statesBean.devNum) ? "--" : statesBean.devNum);
                timeTv.setText(statesBean.lastReportTime);
                // ifStrNull turns null or empty into "--", which the checks below use as the
                // marker for a missing reading.
                String currentTempdata1 = ifStrNull(statesBean.currentTempdata1);
                String currentTempdata = ifStrNull(statesBean.currentTempdata);
                String currentRhdata = ifStrNull(statesBean.currentRhdata);
                String currentRhdata1 = ifStrNull(statesBean.currentRhdata1);

                // A flag counts as an alarm only when greater than zero; zero or negative restores
                // the normal color.
                if (statesBean.isOverTemp > 0) {
                    wdTv.setTextColor(Color.RED);
                } else {
                    wdTv.setTextColor(Color.parseColor("#0472FC"));
                }

                if (statesBean.isOverRh > 0) {
                    sdTv.setTextColor(Color.RED);
                } else {
                    sdTv.setTextColor(Color.parseColor("#333333"));
                }

                // The secondary reading is appended only when present: "4.5" with an empty
                // currentTempdata1 shows "4.5", and with "5.0" shows "4.5/5.0". A reading that is
                // literally "--" is treated as absent too.
                if (currentTempdata1.equals("--")) {
                    wdTv.setText(currentTempdata);
                } else {
                    wdTv.setText(currentTempdata + "/" + currentTempdata1);
                }

                if (currentRhdata1.equals("--")) {
                    sdTv.setText(currentRhdata);
                } else {
                    sdTv.setText(currentRhdata + "/" + currentRhdata1);
                }

                // The unit is chosen from the text itself. A decimal point means volts, so "3.6"
                // shows "3.6" with " V"; otherwise it is a percentage, so "80" shows "80" with
                // "%".
                String currentBattery = statesBean.currentBattery;
                if(TextUtils.isEmpty(currentBattery)){
                    dlTv.setText("--");
                    dwTv.setText("");
                }else{
                    if(currentBattery.contains(".")){
                        dlTv.setText(currentBattery);
                        dwTv.setText(" V");
                    }else{
                        dlTv.setText(currentBattery);
                        dwTv.setText("%");
                    }
                }
            } catch (Exception e) {
                // Any exception while reading the device bean is printed and the text fields fall
                // back to dashes, so binding of the row still completes.
                e.printStackTrace();
                devNumberTv.setText("--");
                timeTv.setText("--");
                dlTv.setText("--");
                wdTv.setText("--");
                sdTv.setText("--");
            }
        } else {
            // Two or more devices: only indexes 0 and 1 are read, and further entries are not
            // shown.
            try {
                FreezeCabinetLisInfo.ListBean.DevCurrentStatesBean statesBean
                        = devCurrentStates.get(0);
                FreezeCabinetLisInfo.ListBean.DevCurrentStatesBean statesBean1
                        = devCurrentStates.get(1);
                // The two device numbers are joined with a comma, each passed to
                // StrNullUtil.ifNullReturnTarget with "--" as the fallback.
                devNumberTv.setText(
                        StrNullUtil.ifNullReturnTarget(statesBean.devNum, "--")
                                + "," + StrNullUtil.ifNullReturnTarget(statesBean1.devNum, "--"));
                // Report time and battery come from the first device only.
                timeTv.setText(statesBean.lastReportTime);
                // Here the secondary value is the second device's primary field, so readings "4.5"
                // and "5.0" from the two devices display as "4.5/5.0".
                String currentTempdata1 = ifStrNull(statesBean1.currentTempdata);
                String currentTempdata = ifStrNull(statesBean.currentTempdata);
                String currentRhdata = ifStrNull(statesBean.currentRhdata);
                String currentRhdata1 = ifStrNull(statesBean1.currentRhdata);

                // Either device being over its limit is enough to color the value red.
                if (statesBean.isOverTemp > 0 || statesBean1.isOverTemp > 0) {
                    wdTv.setTextColor(Color.RED);
                } else {
                    wdTv.setTextColor(Color.parseColor("#0472FC"));
                }

                if (statesBean.isOverRh > 0 || statesBean1.isOverRh > 0) {
                    sdTv.setTextColor(Color.RED);
                } else {
                    sdTv.setTextColor(Color.parseColor("#333333"));
                }

                if (currentTempdata1.equals("--")) {
                    wdTv.setText(currentTempdata);
                } else {
                    wdTv.setText(currentTempdata + "/" + currentTempdata1);
                }

                if (currentRhdata1.equals("--")) {
                    sdTv.setText(currentRhdata);
                } else {
                    sdTv.setText(currentRhdata + "/" + currentRhdata1);
                }

                String currentBattery = statesBean.currentBattery;
                if(TextUtils.isEmpty(currentBattery)){
                    dlTv.setText("--");
                    dwTv.setText("");
                }else{
                    if(currentBattery.contains(".")){
                        dlTv.setText(currentBattery);
                        dwTv.setText(" V");
                    }else{
                        dlTv.setText(currentBattery);
                        dwTv.setText("%");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                devNumberTv.setText("--");
                timeTv.setText("--");
                dlTv.setText("--");
                wdTv.setText("--");
                sdTv.setText("--");
            }
        }
    }

    /**
     * Normalises a reading for display: null or empty becomes "--", and any other text is returned
     * unchanged.
     */
    private String ifStrNull(String strNum) {
        return TextUtils.isEmpty(strNum) ? "--" : strNum;
    }

    /**
     * Unknown codes, including 0 and negatives, map to 未知 instead of failing.
     */
    private String getTextByBoxStatus(int state) {
        String text;
        switch (state) {
            case 1:
                text = "空闲";
                break;
            case 2:
                text = "使用中";
                break;
            case 3:
                text = "待修";
                break;
            case 4:
                text = "作废";
                break;
            default:
                text = "未知";
        }
        return text;
    }
}
