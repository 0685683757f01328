/*
 * Stand-in for the pull-to-refresh library's PullToRefreshLayout (com.jingchen.pulltorefresh),
 * written from the app's calls: a layout holding one pullable view (its child in XML) with the
 * refresh header set by setCustomRefreshView above it. Pulling the content down past the header's
 * height, or autoRefresh, starts a refresh (OnPullListener.onRefresh) with the header in view until
 * refreshFinish; pulling it up at its end starts a load-more (onLoadMore).
 */
package com.jingchen.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {
    /** The processes: a pull down refreshes, a pull up loads more. */
    public static final int REFRESH = 1;
    public static final int LOADMORE = 2;
    /** Results callers hand to refreshFinish. */
    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    /** The content follows the finger at half its travel. */
    private static final float RESISTANCE = 0.5f;
    private static final long SPRING_MILLIS = 200;
    /** How far the content must be pulled up to load more. */
    private static final int LOADMORE_DISTANCE_DP = 60;

    private View mRefreshView;
    private OnPullListener mOnPullListener;
    private OnRefreshProcessListener mOnRefreshProcessListener;
    private boolean mPullDownEnable = true;
    private boolean mPullUpEnable = true;

    /** REFRESH or LOADMORE while that process runs, 0 when idle. */
    private int mRunning;
    /** REFRESH or LOADMORE while a finger pulls the content, else 0. */
    private int mDragging;
    private float mDownX;
    private float mDownY;
    /** How far the content (and the header with it) is moved down; negative when pulled up. */
    private float mOffset;
    private ValueAnimator mSpring;
    private final int mTouchSlop;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The pulled content: the child that is not the refresh header (the view the layout holds).
     */
    public View getPullableView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mRefreshView) return getChildAt(i);
        }
        return null;
    }

    /**
     * Puts v above the content as the refresh header, replacing the previous one. Its height is
     * the distance a pull down must reach to refresh.
     */
    public void setCustomRefreshView(View v) {
        if (null != mRefreshView) removeView(mRefreshView);
        mRefreshView = v;
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshProcessListener(OnRefreshProcessListener listener) {
        mOnRefreshProcessListener = listener;
    }

    public void setOnPullListener(OnPullListener listener) {
        mOnPullListener = listener;
    }

    public void setPullDownEnable(boolean enable) {
        mPullDownEnable = enable;
    }

    public void setPullUpEnable(boolean enable) {
        mPullUpEnable = enable;
    }

    /**
     * Starts a refresh as a pull down would: shows the header and calls onRefresh. Does nothing
     * while a refresh or load-more runs.
     */
    public void autoRefresh() {
        if (0 == mRunning) start(REFRESH);
    }

    /**
     * Ends the running refresh (or load-more) and moves the content back. result is SUCCEED or
     * FAIL; the custom header shows no result, so both end the same way.
     */
    public void refreshFinish(int result) {
        int which = mRunning;
        mRunning = 0;
        if (0 != which && null != mOnRefreshProcessListener) {
            mOnRefreshProcessListener.onFinish(which);
        }
        springTo(0);
    }

    private void start(int which) {
        mRunning = which;
        // A refresh keeps the header in view; below the content there is nothing to show.
        springTo(REFRESH == which ? headerHeight() : 0);
        if (null != mOnRefreshProcessListener) mOnRefreshProcessListener.onStart(which);
        if (null != mOnPullListener) {
            if (REFRESH == which) mOnPullListener.onRefresh(this);
            else mOnPullListener.onLoadMore(this);
        }
    }

    private int headerHeight() {
        return null == mRefreshView ? 0 : mRefreshView.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The header takes the height its content needs, not the layout's.
        if (null != mRefreshView) {
            mRefreshView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The header sits just above the top edge; moving the children down brings it in.
        if (null != mRefreshView) {
            mRefreshView.layout(0, -headerHeight(), right - left, 0);
        }
        // A refresh started before the first layout (autoRefresh) shows its header now.
        if (REFRESH == mRunning && 0 == mDragging && (null == mSpring || !mSpring.isRunning())) {
            setOffset(headerHeight());
        } else {
            setOffset(mOffset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            default:
                break;
        }
        return 0 != mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Kept, so that a pull can also start on an area no child takes.
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                float moved = (ev.getY() - mDownY) * RESISTANCE;
                if (REFRESH == mDragging) setOffset(Math.max(0, moved));
                else if (LOADMORE == mDragging) setOffset(Math.min(0, moved));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A vertical move past the touch slop starts a pull down when the content is at its top, or a
     * pull up when it is at its end, if that pull is enabled and nothing runs.
     */
    private void checkDragStart(MotionEvent ev) {
        if (0 != mDragging || 0 != mRunning) return;
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) return;
        View content = getPullableView();
        if (null == content) return;
        if (dy > 0 && mPullDownEnable && null != mRefreshView && !content.canScrollVertically(-1)) {
            mDragging = REFRESH;
        } else if (dy < 0 && mPullUpEnable && !content.canScrollVertically(1)) {
            mDragging = LOADMORE;
        } else {
            return;
        }
        if (null != mSpring) mSpring.cancel();
        mDownY = ev.getY();
    }

    private void release() {
        int dragging = mDragging;
        mDragging = 0;
        float loadmoreDistance = LOADMORE_DISTANCE_DP * getResources().getDisplayMetrics().density;
        if (REFRESH == dragging && mOffset >= headerHeight()) {
            start(REFRESH);
        } else if (LOADMORE == dragging && -mOffset >= loadmoreDistance) {
            start(LOADMORE);
        } else if (REFRESH != mRunning) {
            springTo(0);
        }
    }

    private void springTo(float target) {
        if (null != mSpring) mSpring.cancel();
        if (mOffset == target) return;
        mSpring = ValueAnimator.ofFloat(mOffset, target);
        mSpring.setDuration(SPRING_MILLIS);
        mSpring.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mSpring.start();
    }

    private void setOffset(float offset) {
        mOffset = offset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }

    /** What the screen does for a refresh and a load-more. */
    public interface OnPullListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    /**
     * Hears a process (REFRESH or LOADMORE) start, when the pull is released past its distance or
     * autoRefresh is called, and finish, when refreshFinish is called.
     */
    public interface OnRefreshProcessListener {
        void onStart(int which);

        void onFinish(int which);
    }
}
