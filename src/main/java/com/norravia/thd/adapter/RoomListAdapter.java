/*
 * Binds rooms into expandable cards: a header with name, number and a status text mapped from the
 * state code, then one inflated sub-view per device with its signal icon, temperature, humidity
 * and last report time. Each device's open or closed state lives in its isOpen field; tapping its
 * title flips that flag and rebinds the whole row, which rebuilds every sub-view from the model.
 * The image view from the shared card layout is blanked and narrowed to one pixel, and the
 * device-name line is cleared.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.http.info.RoomListInfo;
import com.norravia.thd.http.info.RoomListInfo.DevCurrentStateListBean;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class RoomListAdapter extends CommonAdapter<RoomListInfo> {

    /**
     * Cached once so binding does not look up an inflater for each device.
     */
    private LayoutInflater inflater;

    public RoomListAdapter(Context context, List<RoomListInfo> listBeans) {
        // The layout is fixed, so callers pass no layout id.
        super(context, R.layout.item_car_list_new, listBeans);
        inflater = LayoutInflater.from(context);
    }


    @Override
    protected void convert(ViewHolder holder, RoomListInfo item, int position) {
        TextView name = holder.getView(R.id.nameTV);
        TextView numberTV = holder.getView(R.id.numberTV);
        TextView devNameTV = holder.getView(R.id.devNameTV);
        TextView boxStatusTV = holder.getView(R.id.boxStatus);
        ImageView carIV = holder.getView(R.id.carIV);
        // Sets a white image and a width of 1 pixel, so the image takes almost no space in this
        // card.
        carIV.setImageDrawable(new ColorDrawable(Color.WHITE));
        carIV.getLayoutParams().width = 1;

        name.setText(item.name);
        numberTV.setText(item.number);
        devNameTV.setText("");
        boxStatusTV.setText(getTextByBoxStatus(item.state));

        LinearLayout carSubListLayout = holder.getView(R.id.itemList);
        // Sub-views are rebuilt from scratch on each bind, so a recycled row must drop the
        // previous room's devices first.
        carSubListLayout.removeAllViews();
        View view;

        List<DevCurrentStateListBean> devCurrentStateList = item.devCurrentStateList;
        // With no device list the card shows only its header.
        if (devCurrentStateList == null) {
            return;
        }
        for (DevCurrentStateListBean subListBean : devCurrentStateList) {
            view = inflater.inflate(R.layout.item_car_sub, carSubListLayout, false);

            ImageView switchIV = view.findViewById(R.id.ivSwitch);
            ImageView xhIV = view.findViewById(R.id.xhIv);
            TextView subNameTv = view.findViewById(R.id.subName);
            TextView wdTv = view.findViewById(R.id.wdTv);
            TextView sdTv = view.findViewById(R.id.sdTv);
            TextView dateTv = view.findViewById(R.id.dateTv);
            TextView timeTv = view.findViewById(R.id.timeTv);
            LinearLayout subLayout = view.findViewById(R.id.subLayout);
            LinearLayout subTitleLayout = view.findViewById(R.id.subTitleLayout);

            //设置打开关闭状态
            if (subListBean.isOpen) {
                switchIV.setImageResource(R.drawable.img_up_gray);
                subLayout.setVisibility(View.VISIBLE);
            } else {
                switchIV.setImageResource(R.drawable.img_down_gray);
                subLayout.setVisibility(View.GONE);
            }

            // The open state is kept on the model, not the view, so it survives the rebuild that
            // notifyItemChanged triggers; position is the one captured at bind time.
            subTitleLayout.setOnClickListener(v -> {
                //反转布尔值
                subListBean.isOpen = !subListBean.isOpen;
                notifyItemChanged(position);
            });

            subNameTv.setText(subListBean.devNum + "/" + subListBean.devName);
            String signalStrength = subListBean.signalStrength;
            //信号强度分档(-55:4个 -75:3个 -100:2个 <-100:1个)
            if (!TextUtils.isEmpty(signalStrength) && !"0".equals(signalStrength)) {
                // A non-numeric value throws NumberFormatException here.
                int signalInt = Integer.parseInt(signalStrength);
                // Positive values use their own scale: 1–7 one bar, 8–14 two, 15–19 three, 20 and
                // up four, e.g. 12 shows two bars; negative values use the tiers in the comment
                // above, e.g. -60 is below -55 but at least -75, so three bars.
                if (signalInt > 0) {
                    if (signalInt < 8) {
                        //1
                        xhIV.setImageResource(R.drawable.img_xh_1);
                    } else if (signalInt < 15) {
                        //2
                        xhIV.setImageResource(R.drawable.img_xh_2);
                    } else if (signalInt < 20) {
                        //3
                        xhIV.setImageResource(R.drawable.img_xh_3);
                    } else {
                        //4
                        xhIV.setImageResource(R.drawable.img_xh_4);
                    }
                } else {
                    if (signalInt >= -55) {
                        //4
                        xhIV.setImageResource(R.drawable.img_xh_4);
                    } else if (signalInt >= -75) {
                        //3
                        xhIV.setImageResource(R.drawable.img_xh_3);
                    } else if (signalInt >= -100) {
                        //2
                        xhIV.setImageResource(R.drawable.img_xh_2);
                    } else {
                        //1
                        xhIV.setImageResource(R.drawable.img_xh_1);
                    }
                }
            } else {
                //没信号
                xhIV.setImageResource(R.drawable.img_xh_no);
            }

            String sdStr = subListBean.currentRhdata;
            String wdStr = subListBean.currentTempdata;
            // A missing value shows "--" in dark gray; a present one is red when isOverTemp is
            // positive and blue otherwise.
            if (TextUtils.isEmpty(wdStr)) {
                wdTv.setText("--");
                wdTv.setTextColor(Color.parseColor("#333333"));
            } else {
                String wd = subListBean.currentTempdata;
                int overTemp = subListBean.isOverTemp;
                wdTv.setText(wd);
                if (overTemp > 0) {
                    //过高
                    wdTv.setTextColor(Color.RED);
                } else {
                    wdTv.setTextColor(Color.parseColor("#188ff9"));
                }
            }
            // Humidity follows the same rule as temperature, using isOverRh.
            if (TextUtils.isEmpty(sdStr)) {
                sdTv.setText("--");
                sdTv.setTextColor(Color.parseColor("#333333"));
            } else {
                String sd = subListBean.currentRhdata;
                int overHumidity = subListBean.isOverRh;
                sdTv.setText(sd);
                if (overHumidity > 0) {
                    sdTv.setTextColor(Color.RED);
                } else {
                    sdTv.setTextColor(Color.parseColor("#188ff9"));
                }
            }

            String lastReportTime = subListBean.lastReportTime;
            // Date and time always use the same dark gray, whether or not a time exists.
            dateTv.setTextColor(Color.parseColor("#333333"));
            timeTv.setTextColor(Color.parseColor("#333333"));


            if (TextUtils.isEmpty(lastReportTime)) {
                dateTv.setText("--");
                timeTv.setText("--");
            } else {
                // The time must contain a space between date and time, otherwise timeArr[1]
                // throws.
                String[] timeArr = lastReportTime.split(" ");
                dateTv.setText(timeArr[0]);
                timeTv.setText(timeArr[1]);
            }

            carSubListLayout.addView(view);
        }
    }

    /**
     * Codes 1 to 4 map to idle, in use, awaiting repair and void; any other code, including 0,
     * gives the unknown text.
     */
    private String getTextByBoxStatus(int state) {
        String result;
        switch (state) {
            case 1:
                result = "空闲";
                break;
            case 2:
                result = "使用中";
                break;
            case 3:
                result = "待修";
                break;
            case 4:
                result = "作废";
                break;
            default:
                result = "未知";
                break;
        }
        return result;
    }
}
