/*
 * Lets the image picker load thumbnails and previews through Glide. Both use the identical
 * request.
 */
package com.norravia.thd.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lcw.library.imagepicker.utils.ImageLoader;
import com.norravia.thd.App;

/**
 * The image loader handed to the image picker: Glide loads the picked files.
 */
public class GlideImageLoader implements ImageLoader {

    @Override
    public void loadImage(ImageView imageView, String imagePath) {
        Glide.with(imageView.getContext()).load(imagePath).into(imageView);
    }

    @Override
    public void loadPreImage(ImageView imageView, String imagePath) {
        Glide.with(imageView.getContext()).load(imagePath).into(imageView);
    }

    @Override
    public void clearMemoryCache() {
        // Uses the application context because this call has no view to take one from.
        Glide.get(App.getApp()).clearMemory();
    }
}
