/*
 * Binds alarm records to rows and switches each row between a handled look and a pending look
 * based on alarmState. A click on the edit button, which is only visible on handled rows, is
 * passed with that row's bean to the listener registered through setOnAlterClick.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norravia.thd.R;
import com.norravia.thd.http.info.CarBJInfo;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class CarBJAdapter extends CommonAdapter<CarBJInfo.ListBean> {

    /**
     * Optional callback. Edit clicks do nothing until it is set.
     */
    private onAlterClick onAlterClick;

    public CarBJAdapter(Context mContext, int mLayoutId, List<CarBJInfo.ListBean> mDatas) {
        super(mContext, mLayoutId, mDatas);
    }

    @Override
    protected void convert(ViewHolder holder, CarBJInfo.ListBean bean, int position) {
        TextView nameTV = holder.getView(R.id.name);
        TextView statusTV = holder.getView(R.id.statusTv);
        TextView editBtn = holder.getView(R.id.editBtn);
        TextView tipTv = holder.getView(R.id.tipTv);
        TextView wsdTV = holder.getView(R.id.wsdTv);
        TextView dateTV = holder.getView(R.id.dateTv);

        nameTV.setText(bean.devNum + "/" + bean.devName);
        // Only the exact text "已处理" (handled) counts as handled. Any other value, including null,
        // shows "待处理" (pending), hides the edit button and shows the threshold on the orange
        // background.
        if ("已处理".equals(bean.alarmState)) {
            statusTV.setText("已处理");
            editBtn.setVisibility(View.VISIBLE);

            tipTv.setTextColor(Color.parseColor("#C0C0C0"));
            tipTv.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_gray_bg_r25));
            // Shows "已于 <time> 处理。备注：<remarks>", meaning handled at that time, followed by the
            // remarks.
            tipTv.setText("已于 " + bean.alarmCtrlDatetime + " 处理。备注：" + bean.alarmClqk);
        } else {
            statusTV.setText("待处理");
            editBtn.setVisibility(View.GONE);


            tipTv.setTextColor(Color.parseColor("#FF9200"));
            tipTv.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_yellow_bg_r25));
            tipTv.setText(bean.threshold);
        }

        wsdTV.setText(bean.value);
        dateTV.setText(bean.alarmSendDatetime);

        // The listener is set again on every bind, so the lambda captures the bean that this
        // recycled row currently shows.
        editBtn.setOnClickListener(v -> {
            if (onAlterClick != null) onAlterClick.onAlterBtnClick(bean);
        });
    }

    public void setOnAlterClick(CarBJAdapter.onAlterClick onAlterClick) {
        this.onAlterClick = onAlterClick;
    }

    public interface onAlterClick {
        void onAlterBtnClick(CarBJInfo.ListBean bean);
    }
}
