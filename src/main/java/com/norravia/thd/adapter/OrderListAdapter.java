/*
 * Binds order rows in a list: order number, order type text, start and end times and parties, and
 * a comma-joined list of up to four device numbers. The constructor builds four rounded background
 * drawables once, and convert reuses them for every row. The order type picks the status
 * background, and the two tag views always get the blue tag background.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.http.info.OrderListInfo.ListBean;
import com.norravia.thd.util.ShapeUtil;
import com.norravia.thd.util.StrNullUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class OrderListAdapter extends CommonAdapter<ListBean> {


    /**
     * Built once in the constructor and shared by all rows, so binding a row creates no drawables;
     * tagBackground uses the x40 radius and the other three use the smaller x35 radius.
     */
    private Drawable tagBackground;
    private Drawable greenBackground;
    private Drawable blueBackground;
    private Drawable redBackground;

    public OrderListAdapter(Context context, int layoutId, List<ListBean> listBeans) {
        super(context, layoutId, listBeans);

        float tagRadius = context.getResources().getDimension(R.dimen.x40);
        float tag2Radius = context.getResources().getDimension(R.dimen.x35);

        int tagColor = Color.parseColor("#057DFD");
        this.tagBackground = ShapeUtil.getBackgroundDrawable(tagColor, tagColor, 0, tagRadius);

        int greenColor = Color.parseColor("#58C45E");
        this.greenBackground = ShapeUtil.getBackgroundDrawable(greenColor, greenColor, 0, tag2Radius);


        int blueColor = Color.parseColor("#04A1F9");
        this.blueBackground = ShapeUtil.getBackgroundDrawable(blueColor, blueColor, 0, tag2Radius);

        int redColor = Color.parseColor("#FE2054");
        this.redBackground = ShapeUtil.getBackgroundDrawable(redColor, redColor, 0, tag2Radius);
    }


    @Override
    protected void convert(ViewHolder holder, ListBean item, int position) {
        TextView name = holder.getView(R.id.name);
        TextView statusTv = holder.getView(R.id.statusTv);

        TextView qTimeTv = holder.getView(R.id.qTimeTv);
        TextView qAddressTv = holder.getView(R.id.qAddressTv);

        TextView zTimeTv = holder.getView(R.id.zTimeTv);
        TextView zAddressTv = holder.getView(R.id.zAddressTv);

        TextView devNumberTv = holder.getView(R.id.devNumberTv);

        TextView qTv = holder.getView(R.id.qTv);
        TextView zTv = holder.getView(R.id.zTv);

        name.setText("订单号：" + item.orderNo);
        statusTv.setText(item.orderTypeName);

        qTimeTv.setText(item.beginTimeStr);
        qAddressTv.setText(item.forwardingUnit);

        zTimeTv.setText(item.endTimeStr);
        zAddressTv.setText(item.receiveCompany);

        // Empty slots are skipped and only present numbers get a leading comma, e.g. devNum "A1",
        // devNum2 empty, devNum3 "A3" gives "A1,A3"; if devNum is empty but devNum2 is "B2", the
        // result starts with a comma: ",B2".
        String devNum = (StrNullUtil.isEmpty(item.devNum) ? "" : item.devNum) +
                (StrNullUtil.isEmpty(item.devNum2) ? "" : "," + item.devNum2) +
                (StrNullUtil.isEmpty(item.devNum3) ? "" : "," + item.devNum3) +
                (StrNullUtil.isEmpty(item.devNum4) ? "" : "," + item.devNum4);
        devNumberTv.setText("设备号：" + devNum);

        // Types 0, 1 and 2 map to blue, red and green; any other value sets no background, so the
        // view keeps whatever it already had.
        switch (item.orderType) {
            case 0:
                statusTv.setBackground(blueBackground);
                break;
            case 1:
                statusTv.setBackground(redBackground);
                break;
            case 2:
                statusTv.setBackground(greenBackground);
                break;
        }

        // Both tag views share one Drawable instance.
        qTv.setBackground(tagBackground);
        zTv.setBackground(tagBackground);
    }
}
