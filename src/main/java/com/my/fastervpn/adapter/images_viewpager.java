/*
 * Feeds a ViewPager three pages, each an ImageView filled with one solid colour. The pager asks
 * instantiateItem for a page and gets back the view itself as its key. It hands that key to
 * isViewFromObject and destroyItem, so this adapter both adds and removes the view.
 */
package com.my.fastervpn.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * The premium dialog's slides: one plain coloured image per page.
 */
public class images_viewpager extends PagerAdapter {

    private final Context context;
    /**
     * The page count is this array's length, so adding a colour adds a page; each value is ARGB
     * with full alpha.
     */
    private final int[] pageColors = {0xFF3949AB, 0xFF00897B, 0xFFF4511E};

    public images_viewpager(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return pageColors.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(new ColorDrawable(pageColors[position]));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
