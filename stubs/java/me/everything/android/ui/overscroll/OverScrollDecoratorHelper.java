/*
 * Stand-in for the overscroll-decor library's OverScrollDecoratorHelper
 * (me.everything.android.ui.overscroll), written from FilterFragment's use: an elastic over-scroll
 * on a horizontal scroller.
 */
package me.everything.android.ui.overscroll;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;

public class OverScrollDecoratorHelper {

    /** Share of the finger's travel that the content follows beyond an end. */
    private static final float RESISTANCE = 0.5f;
    private static final int BOUNCE_BACK_MS = 300;

    /**
     * Replaces the scroller's edge glow with a bounce: dragging past the first or last item moves
     * the content on (with resistance), and letting go springs it back.
     */
    public static void setUpOverScroll(final HorizontalScrollView scrollView) {
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            private float mLastX;
            private boolean mHasLast;
            private boolean mOverScrolling;
            private ValueAnimator mBounceBack;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                View content = scrollView.getChildAt(0);
                if (content == null) {
                    return false;
                }
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mBounceBack != null) {
                            mBounceBack.cancel();
                            mBounceBack = null;
                        }
                        mLastX = ev.getX();
                        mHasLast = true;
                        mOverScrolling = content.getTranslationX() != 0;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float x = ev.getX();
                        if (!mHasLast) {
                            // the touch began on an item; the first move the scroller gets starts the count
                            mLastX = x;
                            mHasLast = true;
                            return false;
                        }
                        float dx = x - mLastX;
                        mLastX = x;
                        if (!mOverScrolling) {
                            boolean atStart = dx > 0 && !scrollView.canScrollHorizontally(-1);
                            boolean atEnd = dx < 0 && !scrollView.canScrollHorizontally(1);
                            if (!atStart && !atEnd) {
                                return false;
                            }
                            mOverScrolling = true;
                        }
                        float before = content.getTranslationX();
                        float after = before + dx * RESISTANCE;
                        if (before != 0 && Math.signum(after) != Math.signum(before)) {
                            // dragged back past the rest position: the scroller scrolls normally again
                            content.setTranslationX(0);
                            mOverScrolling = false;
                            return false;
                        }
                        content.setTranslationX(after);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mHasLast = false;
                        if (!mOverScrolling) {
                            return false;
                        }
                        mOverScrolling = false;
                        bounceBack(content);
                        // the scroller saw none of the over-scroll moves; end its gesture without a fling
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        scrollView.onTouchEvent(cancel);
                        cancel.recycle();
                        return true;
                    default:
                        return false;
                }
            }

            private void bounceBack(final View content) {
                mBounceBack = ValueAnimator.ofFloat(content.getTranslationX(), 0);
                mBounceBack.setDuration(BOUNCE_BACK_MS);
                mBounceBack.setInterpolator(new DecelerateInterpolator());
                mBounceBack.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        content.setTranslationX((Float) animation.getAnimatedValue());
                    }
                });
                mBounceBack.start();
            }
        });
    }
}
