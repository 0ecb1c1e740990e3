/*
 * Shows a swipeable, zoomable full-screen gallery of the image URLs passed in the "imgList" extra,
 * opening at the "index" extra. A PagerAdapter inflates one page per URL and loads its image with
 * Glide into a PhotoView. A page-change listener keeps the title in "current/total" form, so index
 * 2 of 5 images gives "3/5". Closing uses its own exit animation.
 */
package com.norravia.thd.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.norravia.thd.R;
import com.lxj.xpopup.photoview.PhotoView;

import java.util.List;

public class ImagePageShowActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_page_show);
        ViewPager viewPager = findViewById(R.id.viewPager);
        // The list must be non-null, since its size is read right away for the title.
        List<String> imageList = getIntent().getStringArrayListExtra("imgList");
        int index = getIntent().getIntExtra("index", 0);

        initTitleBar((index + 1) + "/" + imageList.size());

        // Keeps two pages on each side of the current one alive, so nearby images stay loaded
        // instead of being inflated and fetched again.
        viewPager.setOffscreenPageLimit(2);

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageList.size();
            }

            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = getLayoutInflater().inflate(R.layout.item_big_image_view, container, false);
                PhotoView photoView = view.findViewById(R.id.iv);
                ProgressBar progressBar = view.findViewById(R.id.progressBar);
                Glide.with(ImagePageShowActivity.this)
                        .load(imageList.get(position))
                        .asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(new SimpleTarget<Bitmap>() {

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                progressBar.setVisibility(View.GONE);
                                photoView.setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                // On failure the spinner stays visible, so a broken image looks as
                                // if it is still loading.
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                // The page view itself is both added and returned as the key object, which is why
                // isViewFromObject compares by identity and destroyItem removes it directly.
                container.addView(view);
                return view;
            }


            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                initTitleBar((position + 1) + "/" + imageList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The jump is posted 100 ms later, after the adapter is attached; an out-of-range index
        // leaves the pager on the first page.
        if (index < imageList.size()) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(index);
                }
            }, 100);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish so the closing transition uses these animations instead
        // of the default.
        overridePendingTransition(R.anim.ac_in_ex, R.anim.ac_out_ex);
    }
}
