/*
 * Stand-in for the SlidingMenu library's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), written
 * from the calls MainActivity makes: a left menu that lies behind the activity's content and is
 * shown by sliding the content to the right, by a drag or by toggle().
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Holds two layers: the menu ("behind") and the activity's content ("above"). The menu is as wide
 * as this view minus the behind offset; when it is open the content is moved right by that width,
 * so a strip of the content as wide as the offset stays visible at the right edge.
 */
public class SlidingMenu extends FrameLayout {

    /** The menu lies on the left of the content (the only side this stand-in has). */
    public static final int LEFT = 0;
    /** Touch mode: a drag that opens (above) or closes (behind) may start anywhere. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** attachToActivity style: the menu slides the activity's content view, below the title. */
    public static final int SLIDING_CONTENT = 1;

    private static final int ANIMATION_MS = 250;
    /** Without TOUCHMODE_FULLSCREEN above, an opening drag must start this close to the left edge. */
    private static final int EDGE_DP = 48;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private View mMenu;

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
    private int mTouchModeBehind = TOUCHMODE_FULLSCREEN;
    private int mBehindOffset;
    private float mBehindScrollScale = 0.33f;
    private boolean mFadeEnabled = true;
    private float mFadeDegree = 0.33f;
    private Drawable mShadowDrawable;
    private int mShadowWidth;

    private final Paint mFadePaint = new Paint();

    /** How far the menu is open, from 0 (closed) to 1 (the content moved right by the menu width). */
    private float mOpenness;
    private boolean mOpen;
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mEdgeSize;
    private float mDownX, mDownY, mLastX;
    private boolean mDragAllowed;
    private boolean mDragging;
    private boolean mTapOnContent;
    private VelocityTracker mVelocityTracker;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBehind.setVisibility(INVISIBLE);
        mFadePaint.setColor(Color.BLACK);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
        mEdgeSize = (int) (EDGE_DP * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    /** Only LEFT is built: the menu always lies on the left. */
    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setTouchModeBehind(int mode) {
        mTouchModeBehind = mode;
    }

    /** The width of the content strip that stays visible while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** 0 keeps the menu still while the content slides; 1 moves it along with the content. */
    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
        applyOffset();
    }

    /** Whether the menu is darkened while it is only partly open. */
    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
        invalidate();
    }

    /** The darkening of the menu when it is closed, from 0 (none) to 1 (black). */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    /** Width in pixels of the shadow drawn along the content's left edge. */
    public void setShadowWidth(int width) {
        mShadowWidth = width;
        invalidate();
    }

    /**
     * Moves the activity's content (everything set with setContentView) into the sliding layer and
     * puts this view in its place; call it after setContentView.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            mAbove.addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu layout into the layer behind the content. */
    public void setMenu(int layoutResId) {
        mBehind.removeAllViews();
        mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, false);
        mBehind.addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getMenu() {
        return mMenu;
    }

    public boolean isMenuShowing() {
        return mOpen;
    }

    public void toggle() {
        if (mOpen) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        mOpen = true;
        animateTo(1);
    }

    public void showContent() {
        mOpen = false;
        animateTo(0);
    }

    private int getMenuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    /** How far the content is moved right, in pixels. */
    private float getOffset() {
        return mOpenness * getMenuWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int menuWidth = Math.max(0, width - mBehindOffset);
        mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mBehind.layout(0, 0, mBehind.getMeasuredWidth(), mBehind.getMeasuredHeight());
        mAbove.layout(0, 0, mAbove.getMeasuredWidth(), mAbove.getMeasuredHeight());
        applyOffset();
    }

    private void applyOffset() {
        float offset = getOffset();
        mAbove.setTranslationX(offset);
        mBehind.setTranslationX((offset - getMenuWidth()) * mBehindScrollScale);
        // the menu is hidden while closed so that it never shows through a see-through content
        mBehind.setVisibility(mOpenness > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    private void animateTo(final float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (getMenuWidth() == 0 || mOpenness == target) {
            mOpenness = target;
            applyOffset();
            return;
        }
        long duration = (long) (ANIMATION_MS * Math.abs(target - mOpenness));
        final ValueAnimator animator = ValueAnimator.ofFloat(mOpenness, target);
        animator.setDuration(Math.max(1, duration));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOpenness = (Float) animation.getAnimatedValue();
                applyOffset();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animator) {
                    mAnimator = null;
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        float offset = getOffset();
        if (child == mBehind && mFadeEnabled && offset > 0) {
            // darkens the part of the menu left uncovered, the more the less it is open
            int alpha = (int) (255 * mFadeDegree * (1 - mOpenness));
            if (alpha > 0) {
                mFadePaint.setAlpha(alpha);
                canvas.drawRect(0, 0, offset, getHeight(), mFadePaint);
            }
        } else if (child == mAbove && mShadowDrawable != null && mShadowWidth > 0 && offset > 0) {
            int left = (int) offset;
            mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
            mShadowDrawable.draw(canvas);
        }
        return result;
    }

    /**
     * Takes over a horizontal drag that may open or close the menu, and a touch on the visible
     * content strip while the menu is open (a tap there closes it).
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mTapOnContent = mOpen && mDownX >= getOffset();
                if (mOpen) {
                    mDragAllowed = mTapOnContent || mTouchModeBehind == TOUCHMODE_FULLSCREEN;
                } else {
                    mDragAllowed = mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX <= mEdgeSize;
                }
                if (mTapOnContent) {
                    startTracking(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragAllowed && startsDrag(ev)) {
                    startTracking(ev);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // closed: only a drag to the right; open: only to the left
        boolean rightWay = mOpen ? dx < 0 : dx > 0;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && rightWay) {
            mDragging = true;
            mLastX = ev.getX();
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    private void startTracking(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // reached only when no child took the touch
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mTapOnContent = mOpen && mDownX >= getOffset();
                mDragAllowed = mOpen || mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX <= mEdgeSize;
                startTracking(ev);
                return mDragAllowed;
            case MotionEvent.ACTION_MOVE:
                startTracking(ev);
                if (!mDragging) {
                    if (!mDragAllowed || !startsDrag(ev)) {
                        return true;
                    }
                }
                float x = ev.getX();
                int menuWidth = getMenuWidth();
                if (menuWidth > 0) {
                    mOpenness = Math.max(0, Math.min(1, mOpenness + (x - mLastX) / menuWidth));
                }
                mLastX = x;
                applyOffset();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startTracking(ev);
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    if (velocity > mMinFlingVelocity) {
                        showMenu();
                    } else if (velocity < -mMinFlingVelocity) {
                        showContent();
                    } else if (mOpenness > 0.5f) {
                        showMenu();
                    } else {
                        showContent();
                    }
                } else if (mTapOnContent && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    showContent();
                }
                mDragging = false;
                mTapOnContent = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
            default:
                return true;
        }
    }
}
