/*
 * Fills each home menu cell from a HomeMenuModel with its number and title text and a background
 * image; no click handling is set here.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.bean.HomeMenuModel;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class HomeMenuAdapter extends CommonAdapter<HomeMenuModel> {

    public HomeMenuAdapter(Context context, int layoutId, List<HomeMenuModel> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, HomeMenuModel homeMenuModel, int position) {
        TextView number = holder.getView(R.id.number);
        TextView title = holder.getView(R.id.title);
        ImageView bgIv = holder.getView(R.id.bgIv);
        number.setText(homeMenuModel.number);
        title.setText(homeMenuModel.title);
        // bgImg goes to setImageResource, so it must hold a drawable resource id.
        bgIv.setImageResource(homeMenuModel.bgImg);
    }
}
