/*
 * Binds temperature and humidity readings into rows with the group name, date, time, values and
 * their titles and units. Titles, units and whether the humidity block shows come from the
 * reading's own EquipViewShowVo, with fixed defaults when it is null. Each value turns red when
 * its over-limit flag is positive and blue otherwise.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.http.info.EquipViewShowVo;
import com.norravia.thd.http.info.RecordWDListInfo.ListBean;
import com.norravia.thd.util.StrNullUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * 时间 日期
 * 湿度 温度
 */
public class RecorderWDAdapter extends CommonAdapter<ListBean> {

    public RecorderWDAdapter(Context context, int layoutId, List<ListBean> listBeans) {
        super(context, layoutId, listBeans);
    }


    @Override
    protected void convert(ViewHolder holder, ListBean item, int position) {
        TextView name = holder.getView(R.id.name);
        TextView timeTv = holder.getView(R.id.timeTv);
        TextView dateTv = holder.getView(R.id.dateTv);

        TextView wdPre = holder.getView(R.id.wdPre);
        TextView wdTv = holder.getView(R.id.wdTv);
        TextView wdDW = holder.getView(R.id.wdDW);

        TextView sdPre = holder.getView(R.id.sdPre);
        TextView sdTv = holder.getView(R.id.sdTv);
        TextView sdDW = holder.getView(R.id.sdDW);

        EquipViewShowVo vo = item.equipViewShowVo;
        name.setText("标识名：" + StrNullUtil.emptyToTarget(item.devGroupName, "--"));
        // The date-time must contain a space, e.g. "yyyy-MM-dd HH:mm:ss" splits into the date for
        // dateTv and the time for timeTv; without a space times[1] throws.
        String[] times = item.devTempDateTime.split(" ");
        timeTv.setText(times[1]);
        dateTv.setText(times[0]);

        String temp = item.temp;
        // Empty or null values show "--" instead of a blank.
        wdTv.setText(TextUtils.isEmpty(temp) ? "--" : temp);
        String rh = item.rh;
        sdTv.setText(TextUtils.isEmpty(rh) ? "--" : rh);

        // Without a vo, the title and unit views get the layout's defaults back, since the row may
        // be recycled from a reading that had its own.
        if (vo != null) {
            wdPre.setText(vo.currentTempTitle);
            sdPre.setText(vo.currentRhTitle);

            wdDW.setText(vo.currentTempDataUnit);
            sdDW.setText(vo.currentRhDataUnit);
        } else {
            wdPre.setText("温度");
            sdPre.setText("湿度");

            wdDW.setText("℃");
            sdDW.setText("%RH");
        }

        // Both branches set a colour, so a recycled row never keeps red from an earlier over-limit
        // reading; any positive flag counts as over the limit.
        if (item.isOverTemp > 0) {
            wdTv.setTextColor(Color.parseColor("#ff0000"));
        } else {
            wdTv.setTextColor(Color.parseColor("#188ff9"));
        }

        if (item.isOverRh > 0) {
            sdTv.setTextColor(Color.parseColor("#ff0000"));
        } else {
            sdTv.setTextColor(Color.parseColor("#188ff9"));
        }

        // Humidity is hidden only when a vo exists with showRh false; without a vo both values
        // show, matching the default titles set above.
        if (vo != null) {
            if (vo.showRh) {
                //显示温湿度
                sdPre.setVisibility(View.VISIBLE);
                sdTv.setVisibility(View.VISIBLE);
                sdDW.setVisibility(View.VISIBLE);
                sdDW.setText(vo.currentRhDataUnit);
            } else {
                //显示温度
                sdPre.setVisibility(View.GONE);
                sdTv.setVisibility(View.GONE);
                sdDW.setVisibility(View.GONE);
            }
        } else {
            //显示温湿度
            sdPre.setVisibility(View.VISIBLE);
            sdTv.setVisibility(View.VISIBLE);
            sdDW.setVisibility(View.VISIBLE);
        }
    }
}
