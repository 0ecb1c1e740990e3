/*
 * Feeds an ExpandableListView with orders as groups and each order's dated temperature entries as
 * children. Group rows show the order number and a type label colored by orderType, begin and end
 * times, forwarding unit and receiving company, the joined device numbers, and a phone number.
 * They also show the data time range and an arrow reflecting expansion. Child rows show one
 * timestamp and every comma-separated temperature in the entry. Both row kinds reuse recycled
 * views through holders stored as view tags, and the drawables are built once in the constructor
 * and shared.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.norravia.thd.R;
import com.norravia.thd.http.info.OrderDescInfo;
import com.norravia.thd.util.ShapeUtil;
import com.norravia.thd.util.StrNullUtil;

import java.util.List;

public class OrderDescNewAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Kept by reference and read live by every count and lookup, so any change to it must be
     * followed by notifyDataSetChanged.
     */
    private List<OrderDescInfo.DevOrderAndTempDataVoListBean> dataList;
    private final GradientDrawable bgBlue;
    private final GradientDrawable status1;
    private final GradientDrawable status2;
    private final GradientDrawable status3;
    private final GradientDrawable bgGray;

    public OrderDescNewAdapter(Context context, List<OrderDescInfo.DevOrderAndTempDataVoListBean> dataList) {
        this.context = context;
        this.dataList = dataList;
        float radius = context.getResources().getDimension(R.dimen.x24);
        float radius2 = context.getResources().getDimension(R.dimen.x40);
        float radius3 = context.getResources().getDimension(R.dimen.x35);
        bgBlue = ShapeUtil.getBackgroundDrawable(Color.parseColor("#057DFD"),
                Color.parseColor("#057DFD"), 0, radius2);
        status1 = ShapeUtil.getBackgroundDrawable(Color.parseColor("#58C45E"),
                Color.parseColor("#58C45E"), 0, radius3);
        status2 = ShapeUtil.getBackgroundDrawable(Color.parseColor("#04A1F9"),
                Color.parseColor("#04A1F9"), 0, radius3);
        status3 = ShapeUtil.getBackgroundDrawable(Color.parseColor("#FE2054"),
                Color.parseColor("#FE2054"), 0, radius3);
        bgGray = ShapeUtil.getBackgroundDrawable(Color.parseColor("#FF035BF9"),
                Color.parseColor("#E5E5E7"),
                0, radius);
    }

    @Override
    public int getGroupCount() {
        return dataList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Reads each group's child list directly, so devDateAndTempVoList is expected to be
        // non-null for every group.
        return dataList.get(groupPosition).devDateAndTempVoList.size();
    }

    @Override
    public OrderDescInfo.DevOrderAndTempDataVoListBean getGroup(int groupPosition) {
        return dataList.get(groupPosition);
    }

    @Override
    public OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean getChild(int groupPosition, int childPosition) {
        return dataList.get(groupPosition).devDateAndTempVoList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids carry no meaning here: every group and child returns 0, consistent with hasStableIds
        // returning false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupHolder holder;
        // Inflation and view lookups happen only when no recycled view is supplied; the holder
        // cached in the tag lets later binds skip findViewById.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_order_desc_father, viewGroup, false);
            holder = new GroupHolder();
            holder.name = view.findViewById(R.id.name);
            holder.statusTv = view.findViewById(R.id.statusTv);
            holder.qTv = view.findViewById(R.id.qTv);
            holder.zTv = view.findViewById(R.id.zTv);
            holder.qTimeTv = view.findViewById(R.id.qTimeTv);
            holder.qAddressTv = view.findViewById(R.id.qAddressTv);
            holder.zTimeTv = view.findViewById(R.id.zTimeTv);
            holder.zAddressTv = view.findViewById(R.id.zAddressTv);
            holder.devNumberTv = view.findViewById(R.id.devNumberTv);
            holder.telTv = view.findViewById(R.id.telTv);
            holder.titleTv = view.findViewById(R.id.titleTv);
            holder.expandIv = view.findViewById(R.id.expandIv);

            // These backgrounds are the same for every order, so they are set once at inflation
            // instead of on each bind.
            holder.qTv.setBackground(bgBlue);
            holder.zTv.setBackground(bgBlue);
            view.setTag(holder);
        } else {
            holder = (GroupHolder) view.getTag();
        }
        OrderDescInfo.DevOrderAndTempDataVoListBean bean = dataList.get(groupPosition);

        holder.name.setText("订单号：" + bean.orderNo);
        holder.statusTv.setText(bean.orderTypeName);
        holder.qTimeTv.setText(bean.beginTimeStr);
        holder.qAddressTv.setText(bean.forwardingUnit);
        holder.zTimeTv.setText(bean.endTimeStr);
        holder.zAddressTv.setText(bean.receiveCompany);
        // Device numbers are joined with commas, skipping empty ones: devNum "A1", an empty
        // devNum2 and devNum3 "C3" give "设备号：A1,C3".
        String devNumber1 = StrNullUtil.isEmpty(bean.devNum) ? "" : bean.devNum;
        String devNumber2 = StrNullUtil.isEmpty(bean.devNum2) ? "" : "," + bean.devNum2;
        String devNumber3 = StrNullUtil.isEmpty(bean.devNum3) ? "" : "," + bean.devNum3;
        String devNumber4 = StrNullUtil.isEmpty(bean.devNum4) ? "" : "," + bean.devNum4;
        holder.devNumberTv.setText("设备号：" + (devNumber1 + devNumber2 + devNumber3 + devNumber4));
        holder.telTv.setText("联系电话：" + StringUtils.null2Length0(bean.personMobile));
        // Formatted strings are preferred; the raw beginTime or endTime is used only when the
        // matching Str field is null.
        holder.titleTv.setText("温度数据:" + (bean.beginTimeStr == null ? bean.beginTime : bean.beginTimeStr)
                + "至" + (bean.endTimeStr == null ? bean.endTime : bean.endTimeStr));

        // orderType 2, 0 and 1 select the three status drawables; any other value sets no
        // background here, leaving statusTv's current one in place.
        switch (bean.orderType) {
            case 2:
                holder.statusTv.setBackground(status1);
                break;
            case 0:
                holder.statusTv.setBackground(status2);
                break;
            case 1:
                holder.statusTv.setBackground(status3);
                break;
        }

        // isExpanded picks the arrow direction.
        if (isExpanded) {
            holder.expandIv.setImageResource(R.drawable.img_expand_top);
        } else {
            holder.expandIv.setImageResource(R.drawable.img_expand_down);
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChildHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_order_desc_state, viewGroup, false);
            holder = new ChildHolder();
            holder.pointer = view.findViewById(R.id.pointer);
            holder.descTv = view.findViewById(R.id.descTv);
            holder.timeTv = view.findViewById(R.id.timeTv);

            // The marker background is the same for every child, so it is applied only when the
            // view is first inflated.
            holder.pointer.setBackground(bgGray);
            view.setTag(holder);
        } else {
            holder = (ChildHolder) view.getTag();
        }
        OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean bean =
                dataList.get(groupPosition).devDateAndTempVoList.get(childPosition);
        holder.timeTv.setText(bean.dateTime);
        // Each comma-separated value gets ℃ and a trailing space, with "null" or empty parts shown
        // as "--", so "3.1,null,4.0" gives "3.1℃ --℃ 4.0℃ ". String.split drops trailing empty
        // parts, so "3.1," yields just "3.1℃ ".
        String[] strNum = bean.temp.split(",");
        StringBuilder builder = new StringBuilder(32);
        for (String s : strNum) {
            if (s == null || "null".equals(s) || "".equals(s)) {
                s = "--";
            }
            builder.append(s).append("℃ ");
        }
        holder.descTv.setText(builder.toString());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false makes children display-only, so taps on them are not reported as child
        // clicks.
        return false;
    }

    private static class GroupHolder {
        TextView name;//大标题
        TextView statusTv;//订单状态
        TextView qTv;//取
        TextView zTv;//转
        TextView qTimeTv;//取时间
        TextView qAddressTv;//取地址
        TextView zTimeTv;//转时间
        TextView zAddressTv;//转地址
        TextView devNumberTv;//设备号
        TextView telTv;//联系电话
        /**
         * Holds the temperature-data range line built from the begin and end times.
         */
        TextView titleTv;
        ImageView expandIv;//展开收缩按钮
    }

    private static class ChildHolder {
        /**
         * Marker view whose background is the shared bgGray drawable.
         */
        View pointer;
        TextView descTv;
        TextView timeTv;
    }

}
