/*
 * Binds vehicle rows in a newer layout with name, number, device name and a box-state label,
 * followed by device sub-rows rebuilt from devCurrentStateList on every bind. It reuses
 * CarListAdapter's sub-row layout and its expand, signal and reading logic. It differs in three
 * ways: it inflates with a LayoutInflater cached at construction, it uses different colors for
 * normal readings, and it takes the date and time columns from lastReportTime. Each sub-row's
 * expansion state is stored in its bean and applied by rebinding the parent row.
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
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class CarListNewAdapter extends CommonAdapter<CarListInfo.ListBean> {
    /**
     * Created once from the constructor's context and reused for every sub-row inflation.
     */
    private LayoutInflater inflater;

    public CarListNewAdapter(Context mContext, List<CarListInfo.ListBean> mDatas) {
        // The row layout is fixed to item_car_list_new, whereas CarListAdapter takes its layout id
        // from the caller.
        super(mContext, R.layout.item_car_list_new, mDatas);
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    protected void convert(ViewHolder holder, CarListInfo.ListBean bean, int position) {
        TextView nameTV = holder.getView(R.id.nameTV);
        TextView numberTV = holder.getView(R.id.numberTV);
        TextView devNameTV = holder.getView(R.id.devNameTV);
        TextView boxStatus = holder.getView(R.id.boxStatus);

        nameTV.setText(bean.name);
        numberTV.setText(bean.number);
        devNameTV.setText(bean.devName);
        boxStatus.setText(getTextByBoxStatus(bean.state));
        LinearLayout itemList = holder.getView(R.id.itemList);
        // Clears the sub-rows left from a previous bind of this recycled row, so the loop does not
        // add duplicates.
        itemList.removeAllViews();
        List<CarListInfo.ListBean.DevCurrentStateListBean> devCurrentStateList = bean.devCurrentStateList;
        // With a null list the header stays filled and no sub-rows are added.
        if (devCurrentStateList == null) return;
        for (CarListInfo.ListBean.DevCurrentStateListBean devState : devCurrentStateList) {
            View subItem = inflater.inflate(R.layout.item_car_sub, itemList, false);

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

            // Flipping isOpen and calling notifyItemChanged runs convert again for this position.
            // That recreates the sub-rows with the arrow and visibility that match the new state.
            subTitleLayout.setOnClickListener(v -> {
                devState.isOpen = !devState.isOpen;
                notifyItemChanged(position);
            });

            subName.setText(devState.devNum);
            String signalStrength = devState.signalStrength;
            //信号强度
            if (TextUtils.isEmpty(signalStrength) || "0".equals(signalStrength)) {
                xhIv.setImageResource(R.drawable.img_xh_no);
            } else {
                int signal = Integer.parseInt(signalStrength);
                if (signal > 0) {
                    if (signal < 8) {
                        xhIv.setImageResource(R.drawable.img_xh_1);
                    } else if (signal < 15) {
                        xhIv.setImageResource(R.drawable.img_xh_2);
                    } else if (signal < 20) {
                        xhIv.setImageResource(R.drawable.img_xh_3);
                    } else {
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
            if (TextUtils.isEmpty(currentTempdata)) {
                wdTv.setText("--");
            } else {
                int isOverTemp = devState.isOverTemp; //0-正常；1-温度异常
                wdTv.setText(currentTempdata);
                // Any positive flag turns the value red. Otherwise temperature uses #0472FC and
                // humidity uses #333333.
                if (isOverTemp > 0) {
                    wdTv.setTextColor(Color.RED);
                } else {
                    wdTv.setTextColor(Color.parseColor("#0472FC"));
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
                    sdTv.setTextColor(Color.parseColor("#333333"));
                }
            }
            String lastReportTime = devState.lastReportTime;
            // The colors are set before the empty check, so both the "--" placeholder and real
            // values use #333333.
            dateTv.setTextColor(Color.parseColor("#333333"));
            timeTv.setTextColor(Color.parseColor("#333333"));
            if (TextUtils.isEmpty(lastReportTime)) {
                dateTv.setText("--");
                timeTv.setText("--");
            } else {
                // The first space-separated token goes to the date column and the second to the
                // time column.
                String[] split = lastReportTime.split(" ");
                dateTv.setText(split[0]);
                timeTv.setText(split[1]);
            }
            itemList.addView(subItem);
        }
    }

    /**
     * Uses the same code-to-label table as BoxListNewAdapter: 1 "空闲" (idle), 2 "使用中" (in use), 3
     * "待修" (awaiting repair), 4 "作废" (void), and anything else "未知" (unknown).
     */
    private String getTextByBoxStatus(int boxStatus) {
        String boxStatusText = "未知";
        switch (boxStatus) {
            case 1:
                boxStatusText = "空闲";
                break;
            case 2:
                boxStatusText = "使用中";
                break;
            case 3:
                boxStatusText = "待修";
                break;
            case 4:
                boxStatusText = "作废";
                break;
            default:
                break;
        }
        return boxStatusText;
    }
}
