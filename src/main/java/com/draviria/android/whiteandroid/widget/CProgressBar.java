package com.draviria.android.whiteandroid.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.draviria.android.whiteandroid.R;

/**
 * Flat horizontal progress bar from 0 to 100, filled from the left in whiteGreen.
 * animateProgress runs from the current value to a target; when it reaches the target the
 * OnAnimationFinishListener hears onFinish. A new animation or setProgress replaces a running one,
 * which then reports nothing.
 */
public class CProgressBar extends View {
    private static final int MAX = 100;

    private float mProgress;
    private Paint mPaint;
    private ValueAnimator mAnimator;
    private OnAnimationFinishListener mOnAnimationFinishListener;

    public CProgressBar(Context context) {
        this(context, null);
    }

    public CProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.whiteGreen));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * mProgress / MAX, getHeight(), mPaint);
    }

    public void setProgress(int progress) {
        stopAnimation();
        mProgress = progress;
        invalidate();
    }

    /**
     * Moves the bar from where it is to progress over duration milliseconds.
     */
    public void animateProgress(int progress, long duration) {
        stopAnimation();
        mAnimator = ValueAnimator.ofFloat(mProgress, progress);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
                if (mOnAnimationFinishListener != null) {
                    mOnAnimationFinishListener.onFinish();
                }
            }
        });
        mAnimator.start();
    }

    /** Cancels a running animation without its end being reported. */
    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.removeAllUpdateListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    public void setOnAnimationFinishListener(OnAnimationFinishListener listener) {
        mOnAnimationFinishListener = listener;
    }

    public interface OnAnimationFinishListener {
        void onFinish();
    }
}
