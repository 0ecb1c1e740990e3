/*
 * Binds each alarm record to a RecyclerView row showing the device number and name, a status
 * label, a tip line, a reading and the alarm send time. Rows whose alarmState equals 已处理 get a
 * gray tip with the handling time and note, and a visible edit button. Every other state shows 待处理
 * with a yellow tip holding the threshold, and hides the button. Edit-button taps hand the row's
 * bean to the callback installed through setOnAlterClick.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norravia.thd.R;
import com.norravia.thd.http.info.FreezeCabinetBJInfo;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class FreezeCabinetBJAdapter extends CommonAdapter<FreezeCabinetBJInfo.ListBean> {

    /**
     * Stays null until setOnAlterClick is called, and taps are ignored while it is null.
     */
    private onAlterClick onAlterClick;

    public FreezeCabinetBJAdapter(Context context, int layoutId, List<FreezeCabinetBJInfo.ListBean> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, FreezeCabinetBJInfo.ListBean listBean, int position) {
        TextView nameTv = holder.getView(R.id.name);
        TextView statusTv = holder.getView(R.id.statusTv);
        TextView editBtn = holder.getView(R.id.editBtn);
        TextView tipTV = holder.getView(R.id.tipTv);
        TextView wsdTv = holder.getView(R.id.wsdTv);
        TextView dateTv = holder.getView(R.id.dateTv);
        // Joined with a slash, so devNum "07" and devName "Freezer" show as "07/Freezer".
        nameTv.setText(listBean.devNum + "/" + listBean.devName);
        // The constant-first equals keeps a null alarmState from throwing, and null falls into the
        // 待处理 branch.
        if ("已处理".equals(listBean.alarmState)) {
            statusTv.setText("已处理");
            editBtn.setVisibility(View.VISIBLE);
            //tipTv文字变成灰色，背景变成灰色，文字 已于xxxxxx处理。备注：xxxxxxxxxxxxx
            tipTV.setTextColor(Color.parseColor("#C0C0C0"));
            tipTV.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_gray_bg_r25));
            tipTV.setText("已于 " + listBean.alarmCtrlDatetime + " 处理。备注：" + listBean.alarmClqk);
        } else {
            statusTv.setText("待处理");
            editBtn.setVisibility(View.GONE);
            //tipTv文字变成黄色，背景变成黄色
            tipTV.setTextColor(Color.parseColor("#FF9200"));
            tipTV.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_yellow_bg_r25));
            tipTV.setText(listBean.threshold);
        }

        wsdTv.setText(listBean.value);
        dateTv.setText(listBean.alarmSendDatetime);

        // A listener is attached on every bind so the lambda captures this row's bean rather than
        // one left from a recycled holder.
        editBtn.setOnClickListener(view -> {
            if (onAlterClick != null) {
                onAlterClick.onAlterBtnClick(listBean);
            }
        });
    }

    public void setOnAlterClick(FreezeCabinetBJAdapter.onAlterClick onAlterClick) {
        this.onAlterClick = onAlterClick;
    }

    public interface onAlterClick {
        void onAlterBtnClick(FreezeCabinetBJInfo.ListBean bean);
    }
}
