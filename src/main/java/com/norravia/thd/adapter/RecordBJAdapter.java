/*
 * Binds alarm records into rows of device, value, send time and handling state. A handled alarm
 * shows its handling time and remark in gray with the edit button visible; any other state shows
 * the threshold in orange and hides the button. Edit clicks go to an optional onAlterClick
 * listener set with setOnAlterClick.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norravia.thd.R;
import com.norravia.thd.http.info.RecordBJListInfo.ListBean;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class RecordBJAdapter extends CommonAdapter<ListBean> {

    /**
     * Optional; while it is null, edit clicks do nothing.
     */
    private onAlterClick onAlterClick;

    public RecordBJAdapter(Context context, int layoutId, List<ListBean> listBeans) {
        super(context, layoutId, listBeans);
    }


    @Override
    protected void convert(ViewHolder holder, ListBean item, int position) {
        TextView name = holder.getView(R.id.name);
        TextView statusTv = holder.getView(R.id.statusTv);
        //编辑按钮
        TextView editBtn = holder.getView(R.id.editBtn);

        TextView tipTv = holder.getView(R.id.tipTv);
        TextView valueTv = holder.getView(R.id.wsdTv);
        TextView dateTv = holder.getView(R.id.dateTv);

        name.setText(item.devNum + "/" + item.devName);

        // Only the exact state text "已处理" counts as handled; any other value, including null,
        // falls into the pending branch.
        if ("已处理".equals(item.alarmState)) {
            statusTv.setText("已处理");
            editBtn.setVisibility(View.VISIBLE);
            tipTv.setTextColor(Color.parseColor("#C0C0C0"));
            tipTv.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_gray_bg_r25));
            tipTv.setText("已于 " + item.alarmCtrlDatetime + " 处理。备注：" + item.alarmClqk);
        } else {
            statusTv.setText("待处理");
            editBtn.setVisibility(View.GONE);
            tipTv.setTextColor(Color.parseColor("#FF9200"));
            tipTv.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_yellow_bg_r25));
            tipTv.setText(item.threshold);
        }

        valueTv.setText(item.value);
        dateTv.setText(item.alarmSendDatetime);

        // A new listener is set on each bind, so it always captures the item currently shown in
        // the recycled row.
        editBtn.setOnClickListener(v -> {
            if (onAlterClick != null) {
                onAlterClick.onAlterBtnClick(item);
            }
        });
    }

    /**
     * Can be set or replaced at any time, because the click lambda reads the field when it is
     * clicked, not when it is bound.
     */
    public void setOnAlterClick(RecordBJAdapter.onAlterClick onAlterClick) {
        this.onAlterClick = onAlterClick;
    }

    /**
     * Callback for the edit button; it receives the row's record.
     */
    public interface onAlterClick {
        void onAlterBtnClick(ListBean listBean);
    }
}
