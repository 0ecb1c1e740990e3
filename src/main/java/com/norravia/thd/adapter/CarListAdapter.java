/*
 * Binds vehicle rows, each showing a plate number and name above a nested list of device sub-rows
 * built from devCurrentStateList. Every bind inflates each sub-row fresh from item_car_sub. A
 * sub-row shows a signal icon, temperature, humidity, and the last humidity report split into date
 * and time. Expanding or collapsing a sub-row flips isOpen on its data bean and rebinds the whole
 * parent row, so the expansion state lives in the data and not in the views.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.http.info.CarListInfo;
import com.norravia.thd.util.StrNullUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class CarListAdapter extends CommonAdapter<CarListInfo.ListBean> {

    public CarListAdapter(Context mContext, int mLayoutId, List<CarListInfo.ListBean> mDatas) {
        super(mContext, mLayoutId, mDatas);
    }

    @Override
    protected void convert(ViewHolder holder, CarListInfo.ListBean bean, int position) {
        TextView carNumber = holder.getView(R.id.carNumber);
        TextView carLocation = holder.getView(R.id.carLocation);
        LinearLayout subList = holder.getView(R.id.subList);

        carNumber.setText("车牌号："+ StrNullUtil.emptyToTarget(bean.number,"--"));
        carLocation.setText("名称："+ StrNullUtil.emptyToTarget(bean.name,"--"));

        // Rows are recycled, so the sub-rows from the previous bind must be cleared. Without this,
        // each rebind would append another full set.
        subList.removeAllViews();

        List<CarListInfo.ListBean.DevCurrentStateListBean> devCurrentStateList = bean.devCurrentStateList;
        // A null list leaves the header filled and the sub-list empty. An empty list gives the
        // same result through the loop.
        if (devCurrentStateList == null) return;
        for (CarListInfo.ListBean.DevCurrentStateListBean devState : devCurrentStateList) {
            // Inflated against the parent to get layout params but not attached (false). The
            // addView call at the end of the loop attaches it.
            View subItem = LayoutInflater.from(mContext).inflate(R.layout.item_car_sub, subList, false);

            ImageView ivSwitch = subItem.findViewById(R.id.ivSwitch);
            ImageView xhIv = subItem.findViewById(R.id.xhIv);
            TextView subName = subItem.findViewById(R.id.subName);
            TextView wdTv = subItem.findViewById(R.id.wdTv);
            TextView sdTv = subItem.findViewById(R.id.sdTv);
            TextView dateTv = subItem.findViewById(R.id.dateTv);
            TextView timeTv = subItem.findViewById(R.id.timeTv);

            LinearLayout subLayout = subItem.findViewById(R.id.subLayout);
            LinearLayout subTitleLayout = subItem.findViewById(R.id.subTitleLayout);
            boolean opened = devState.isOpen;
            if (opened) {
                ivSwitch.setImageResource(R.drawable.img_up_gray);
                subLayout.setVisibility(View.VISIBLE);
            } else {
                ivSwitch.setImageResource(R.drawable.img_down_gray);
                subLayout.setVisibility(View.GONE);
            }

            // The click only changes the bean. notifyItemChanged(position) runs convert again,
            // which rebuilds every sub-row with the new visibility and arrow icon.
            subTitleLayout.setOnClickListener(v -> {
                devState.isOpen = !devState.isOpen;
                notifyItemChanged(position);
            });
            
            subName.setText(devState.devNum);
            String signalStrength = devState.signalStrength;
            //信号强度
            if (TextUtils.isEmpty(signalStrength)||"0".equals(signalStrength)) {
                xhIv.setImageResource(R.drawable.img_xh_no);
            } else {
                int signal = Integer.parseInt(signalStrength);
                if (signal > 0) {
                    if (signal<8){
                        xhIv.setImageResource(R.drawable.img_xh_1);
                    }else if (signal<15){
                        xhIv.setImageResource(R.drawable.img_xh_2);
                    }else if (signal<20){
                        xhIv.setImageResource(R.drawable.img_xh_3);
                    }else{
                        xhIv.setImageResource(R.drawable.img_xh_4);
                    }
                } else {
                    if (signal >= -55) {
                        xhIv.setImageResource(R.drawable.img_xh_4);
                    } else if (signal >= -75) {
                        xhIv.setImageResource(R.drawable.img_xh_3);
                    } else if (signal >= -100) {
                        xhIv.setImageResource(R.drawable.img_xh_2);
                    } else {
                        xhIv.setImageResource(R.drawable.img_xh_1);
                    }
                }
            }

            String currentRhdata = devState.currentRhdata;
            String currentTempdata = devState.currentTempdata;
            // A missing reading shows "--" and sets no color, so it keeps the default color of the
            // freshly inflated layout.
            if (TextUtils.isEmpty(currentTempdata)) {
                wdTv.setText("--");
            } else {
                int isOverTemp = devState.isOverTemp; //0-正常；1-温度异常
                wdTv.setText(currentTempdata);
                // Any positive flag turns the value red. Zero or a negative flag uses grey
                // #FF666666.
                if (isOverTemp > 0) {
                    wdTv.setTextColor(Color.RED);
                } else {
                    wdTv.setTextColor(Color.parseColor("#FF666666"));
                }
            }
            if (TextUtils.isEmpty(currentRhdata)) {
                sdTv.setText("--");
            } else {
                int isOverRh = devState.isOverRh;//0-正常；1-湿度异常
                sdTv.setText(currentRhdata);
                if (isOverRh > 0) {
                    sdTv.setTextColor(Color.RED);
                } else {
                    sdTv.setTextColor(Color.parseColor("#FF666666"));
                }
            }
            // Date and time come from lastRhReportTime split on spaces. The first token goes to
            // dateTv and the second to timeTv.
            String lastRhReportTime = devState.lastRhReportTime;
            if (TextUtils.isEmpty(lastRhReportTime)) {
                dateTv.setText("--");
                timeTv.setText("--");
            } else {
                String[] split = lastRhReportTime.split(" ");
                dateTv.setText(split[0]);
                timeTv.setText(split[1]);
            }
            subList.addView(subItem);
        }
    }
}
