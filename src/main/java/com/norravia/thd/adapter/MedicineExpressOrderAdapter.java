/*
 * Shows a timeline of temperature records, one row per entry with its timestamp, the temperature
 * followed by ℃, and a marker view. The marker's background is a single drawable built in the
 * constructor and shared by all rows.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.http.info.MedicineExpressOrderInfo;
import com.norravia.thd.util.ShapeUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class MedicineExpressOrderAdapter
        extends CommonAdapter<MedicineExpressOrderInfo.DevTempDataListBean> {

    /**
     * Created once and reused for every pointer view, so binding allocates nothing new.
     */
    private GradientDrawable bgGray;

    public MedicineExpressOrderAdapter(Context context, int layoutId, List<MedicineExpressOrderInfo.DevTempDataListBean> datas) {
        super(context, layoutId, datas);
        bgGray = ShapeUtil.getBackgroundDrawable(
                Color.parseColor("#FF035BF9"),
                Color.parseColor("#E5E5E7"),
                0, context.getResources().getDimension(R.dimen.x24));
    }

    @Override
    protected void convert(ViewHolder holder, MedicineExpressOrderInfo.DevTempDataListBean bean, int position) {
        View pointer = holder.getView(R.id.pointer);
        TextView descTv = holder.getView(R.id.descTv);
        TextView timeTv = holder.getView(R.id.timeTv);

        pointer.setBackground(bgGray);
        timeTv.setText(bean.devTempDateTime);
        // Plain concatenation, so a temp of "5.2" renders as "5.2℃".
        descTv.setText(bean.temp + "℃");
    }
}
