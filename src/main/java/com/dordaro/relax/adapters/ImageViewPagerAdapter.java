/*
 * Backs a ViewPager with one inflated page per StorageReference. instantiateItem builds a page,
 * attaches it and returns the page view itself as the page's key. isViewFromObject matches that
 * key by identity, and destroyItem detaches the view when the pager lets the page go.
 */
package com.dordaro.relax.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dordaro.relax.GlideApp;
import com.dordaro.relax.R;
import com.google.firebase.storage.StorageReference;

import java.util.List;

/**
 * Shows one stored photo per page, in the order of the list.
 */
public class ImageViewPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * getCount and instantiateItem both read this list on demand, so the pager must be told
     * through notifyDataSetChanged whenever its size changes.
     */
    private List<StorageReference> images;

    public ImageViewPagerAdapter(Context context, List<StorageReference> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated with attachToRoot false, so that the view is added to the container only once,
        // by addView below.
        View v = LayoutInflater.from(context).inflate(R.layout.item_image_pager, container, false);
        ImageView imageView = v.findViewById(R.id.iv_pager_image);

        // The placeholder shows until the photo loads, and stays if it fails.
        GlideApp.with(context).
                load(images.get(position)).
                placeholder(R.drawable.ic_img_found).
                into(imageView);

        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
