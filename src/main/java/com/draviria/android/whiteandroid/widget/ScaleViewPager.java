package com.draviria.android.whiteandroid.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager whose neighbouring pages stay visible beside the current one, shrunk by
 * ScalePageTransformer. The pager does not clip its pages; its parent must not clip either
 * (clipChildren false) for the side pages to show outside the pager's bounds.
 */
public class ScaleViewPager extends ViewPager {

    public ScaleViewPager(Context context) {
        this(context, null);
    }

    public ScaleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    /**
     * Scales each page by its distance from the centre: the current page at full size, pages one
     * or more places away at MIN_SCALE, linearly in between while swiping.
     */
    public static class ScalePageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;

        @Override
        public void transformPage(View page, float position) {
            float distance = Math.min(1f, Math.abs(position));
            float scale = 1f - (1f - MIN_SCALE) * distance;
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }

    /**
     * Adapter that works like a list adapter: getView builds a page or rebinds convertView, a page
     * removed from the pager earlier (null when there is none).
     */
    public static abstract class RecyclingPagerAdapter extends PagerAdapter {
        private final ArrayList<View> mScrapViews = new ArrayList<>();

        public abstract View getView(int position, View convertView, ViewGroup container);

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View convertView = mScrapViews.isEmpty() ? null : mScrapViews.remove(mScrapViews.size() - 1);
            View view = getView(position, convertView, container);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            mScrapViews.add(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
