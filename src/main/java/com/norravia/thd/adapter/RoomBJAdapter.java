package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norravia.thd.R;
import com.norravia.thd.http.info.RoomBJInfo.ListBean;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * Alarm row for rooms. The same rules apply: only the exact state "已处理" counts as handled, and
 * anything else is pending.
 */
public class RoomBJAdapter extends CommonAdapter<ListBean> {

    private RoomBJAdapter.onAlterClick onAlterClick;

    public RoomBJAdapter(Context context, int layoutId, List<ListBean> listBeans) {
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

        if ("已处理".equals(item.alarmState)) {
            statusTv.setText("已处理");
            // The edit button shows only for handled alarms. Text colour, background and text are
            // reset in both branches because the views are recycled.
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

        // Rebound per row so the click reports this row's item. The field is read when the click
        // happens, so setting the callback late is enough.
        editBtn.setOnClickListener(v -> {
            if (onAlterClick != null) {
                onAlterClick.onAlterBtnClick(item);
            }
        });
    }

    public void setOnAlterClick(RoomBJAdapter.onAlterClick onAlterClick) {
        this.onAlterClick = onAlterClick;
    }

    /**
     * Callback for editing a handled alarm. It may stay unset, and then clicks are ignored.
     */
    public interface onAlterClick {
        void onAlterBtnClick(ListBean listBean);
    }
}
