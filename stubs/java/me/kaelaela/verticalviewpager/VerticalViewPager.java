/*
 * Stand-in for the VerticalViewPager library's VerticalViewPager (me.kaelaela.verticalviewpager),
 * written from PresentFragment's use: a support ViewPager whose pages are stacked and swiped
 * vertically.
 */
package me.kaelaela.verticalviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The support ViewPager does the paging; this class feeds it touches with the axes swapped (so an
 * upward swipe turns the page forward) and places each page below the previous one instead of
 * beside it.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Cancels the horizontal offset the pager gives a page and moves it by the same number of
     * pages downwards.
     */
    private static class VerticalPageTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        }
    }

    /** A copy of the event with x and y exchanged, scaled to this view's width and height. */
    private MotionEvent swapXY(MotionEvent ev) {
        MotionEvent swapped = MotionEvent.obtain(ev);
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            swapped.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        }
        return swapped;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        MotionEvent swapped = swapXY(ev);
        boolean intercepted = super.onInterceptTouchEvent(swapped);
        swapped.recycle();
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        MotionEvent swapped = swapXY(ev);
        boolean handled = super.onTouchEvent(swapped);
        swapped.recycle();
        return handled;
    }
}
