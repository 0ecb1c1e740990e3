/*
 * Binds one printed day per row: each item is a list of readings, and the row shows the date of
 * the first reading, then a header line and one line per reading, all built from the same sub-list
 * layout. The header takes its titles and units from the EquipViewShowVo passed to the
 * constructor. The humidity column is filled only when the print config enables RH, and that
 * setting is read once when the adapter is created.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.http.info.EquipViewShowVo;
import com.norravia.thd.http.info.PrintWSDInfo;
import com.norravia.thd.util.PrintConfigUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class PrintPreviewAdapter extends CommonAdapter<List<PrintWSDInfo.ListBean>> {

    private EquipViewShowVo equipViewShowVo;
    /**
     * Read once at construction, so a config change takes effect only for a new adapter.
     */
    private final boolean printRH = PrintConfigUtil.getConfig().printRH;

    public PrintPreviewAdapter(Context context, int layoutId, List<List<PrintWSDInfo.ListBean>> datas, EquipViewShowVo equipViewShowVo) {
        super(context, layoutId, datas);
        this.equipViewShowVo = equipViewShowVo;
    }

    @Override
    protected void convert(ViewHolder holder, List<PrintWSDInfo.ListBean> item, int position) {
        TextView dateTv = holder.getView(R.id.dateTv);
        LinearLayout layout = holder.getView(R.id.subList);

        // Each group must hold at least one reading; an empty list throws here.
        PrintWSDInfo.ListBean firstInfo = item.get(0);

        // Takes the first ten characters, the date part of a "yyyy-MM-dd HH:mm:ss" value; a
        // shorter string throws.
        String firstDate = firstInfo.devTempDateTime.substring(0, 10);
        dateTv.setText(firstDate);
        // The holder may be recycled from another day, so its old lines are cleared before the new
        // ones are added.
        layout.removeAllViews();

        //标题
        View titleView = LayoutInflater.from(mContext).inflate(R.layout.item_print_sub_list, layout, false);

        TextView titleWD = titleView.findViewById(R.id.wdTv);
        TextView titleSD = titleView.findViewById(R.id.sdTv);
        TextView titleTime = titleView.findViewById(R.id.timeTv);
        titleTime.setText("时间");


        titleWD.setText(equipViewShowVo.currentTempTitle + equipViewShowVo.currentTempDataUnit);
        if (printRH) {
            titleSD.setText(equipViewShowVo.currentRhTitle + equipViewShowVo.currentRhDataUnit);
        } else {
            titleSD.setText("");
        }

        layout.addView(titleView);


        for (PrintWSDInfo.ListBean listBean : item) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_print_sub_list, layout, false);

            TextView wdTv = view.findViewById(R.id.wdTv);
            TextView sdTv = view.findViewById(R.id.sdTv);
            TextView timeTv = view.findViewById(R.id.timeTv);

            wdTv.setText(listBean.temp);
            if (printRH) {
                sdTv.setText(listBean.rh);
            } else {
                sdTv.setText("");
            }
            try {
                // Takes the part after the first space and keeps "HH:mm", e.g. "... 08:30:15"
                // gives "08:30"; a missing space, a short time or a null value is caught and shows
                // the error text.
                timeTv.setText(listBean.devTempDateTime.split(" ")[1].substring(0, 5));
            } catch (Exception e) {
                timeTv.setText("时间格式错误");
            }

            layout.addView(view);
        }


    }
}
