/*
 * Shows a grid of images from string sources loaded with Glide, each with a delete button.
 * Subclasses supply what happens on an image tap or a delete tap; both callbacks get the row
 * position.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norravia.thd.R;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * Abstract, so it can only be used through a subclass that implements both callbacks.
 */
public abstract class SelectImageGridShowAdapter extends CommonAdapter<String> {


    public SelectImageGridShowAdapter(Context context, List<String> datas) {
        super(context, R.layout.item_image_small_x300, datas);
    }

    @Override
    protected void convert(ViewHolder holder, String item, int position) {
        ImageView showIv = holder.getView(R.id.iv);
        ImageView deleteIv = holder.getView(R.id.deleteBtn);

        // SOURCE caches the original downloaded data on disk rather than resized results.
        Glide.with(mContext)
                .load(item)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(showIv);

        // The position is captured when the row is bound, so a callback that removes items should
        // refresh the adapter before positions are used again.
        showIv.setOnClickListener(v -> onImageClick(position));
        deleteIv.setOnClickListener(v -> onImageDelete(position));
    }

    public abstract void onImageClick(int position);

    public abstract void onImageDelete(int position);
}
