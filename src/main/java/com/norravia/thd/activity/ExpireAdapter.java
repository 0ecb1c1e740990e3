/*
 * Binds entries for expiring devices to RecyclerView rows through CommonAdapter. CommonAdapter
 * inflates layoutId for each row and calls convert with the entry at that position. Each row shows
 * the device number, name, IMEI and end date.
 */
package com.norravia.thd.activity;

import android.content.Context;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.http.info.ExpireListInfo;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class ExpireAdapter extends CommonAdapter<ExpireListInfo.ListBean> {

    public ExpireAdapter(Context context, int layoutId, List<ExpireListInfo.ListBean> dataList) {
        super(context, layoutId, dataList);
    }

    @Override
    protected void convert(ViewHolder holder, ExpireListInfo.ListBean listBean, int position) {
        TextView name = holder.getView(R.id.name);
        TextView dev = holder.getView(R.id.devTv);
        TextView imei = holder.getView(R.id.imeiTV);
        TextView expireDate = holder.getView(R.id.expireDateTv);
        // The view with id name shows devNum, not devName. devName goes to devTv.
        name.setText(listBean.devNum);
        dev.setText(listBean.devName);
        imei.setText(listBean.imei);
        expireDate.setText(listBean.endDate);
    }
}
