/*
 * Abstract RecyclerView adapter that shows reply images in a fixed small-item layout, loading each
 * receiptPath with Glide and disk-caching the source. Tap handling is left to subclasses through
 * onImageClick.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norravia.thd.R;
import com.norravia.thd.http.info.OrderReplyImageInfo;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public abstract class ImageGrid3Adapter extends CommonAdapter<OrderReplyImageInfo> {
    public ImageGrid3Adapter(Context context, List<OrderReplyImageInfo> datas) {
        super(context, R.layout.item_image_small_x300, datas);
    }

    @Override
    protected void convert(ViewHolder holder, OrderReplyImageInfo orderReplyImageInfo, int position) {
        ImageView imageView = holder.getView(R.id.iv);
        Glide.with(mContext).load(orderReplyImageInfo.receiptPath)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
        // Passes the position captured at bind time, which matches the list as it was when this
        // row was bound.
        imageView.setOnClickListener(v -> onImageClick(position));
    }

    public abstract void onImageClick(int position);
}
