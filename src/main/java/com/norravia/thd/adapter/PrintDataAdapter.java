/*
 * Binds one print-data row per PrintDataActivity.Data: the time string goes in the left text view,
 * and the comma-separated temperatures in temp become a line of values with a ℃ suffix each. The
 * left divider line is always hidden.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.activity.PrintDataActivity;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class PrintDataAdapter extends CommonAdapter<PrintDataActivity.Data> {
    public PrintDataAdapter(Context context, int layoutId, List<PrintDataActivity.Data> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, PrintDataActivity.Data item, int position) {
        TextView leftView = holder.getView(R.id.timeTv);
        TextView rightView = holder.getView(R.id.descTv);

        View leftLine = holder.getView(R.id.left);
        leftLine.setVisibility(View.GONE);

        // String.split drops trailing empty parts, so "12.5,,null" gives three parts but "12.5,,"
        // gives only one.
        String[] split = item.temp.split(",");
        StringBuilder builder = new StringBuilder(32);
        for (String sub : split) {
            // Empty parts and the literal text "null" show as "--", e.g. "12.5,,null" renders as
            // "12.5℃  --℃  --℃  ".
            if (sub == null || "null".equals(sub) || "".equals(sub)) {
                sub = "--";
            }
            builder.append(sub);
            builder.append("℃ ");
            builder.append(" ");
        }
        rightView.setText(builder.toString());
        leftView.setText(item.dateTimeStr);
    }
}
