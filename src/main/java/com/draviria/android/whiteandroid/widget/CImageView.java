package com.draviria.android.whiteandroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * Checkable image of the filter and adjuster rows. A click checks it and reports a click count:
 * 1 when it was not checked yet, 2 when it already was (the second click on the same image).
 * While checked it draws a dark cover over the image (unless setDrawCover(false)) and, with
 * setDrawIcon(true), a white adjust icon in the middle. The checked state reaches the drawable
 * state too, so a background selector on state_checked follows it.
 */
public class CImageView extends ImageView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private static final int COVER_COLOR = 0x66000000;

    private boolean mChecked;
    private boolean mDrawCover = true;
    private boolean mDrawIcon;
    private Paint mPaint;
    private OnCheckedListener mOnCheckedListener;

    public CImageView(Context context) {
        this(context, null);
    }

    public CImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        int clickcount = mChecked ? 2 : 1;
        setChecked(true);
        super.performClick();
        if (mOnCheckedListener != null) {
            mOnCheckedListener.onChecked(clickcount);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mChecked) return;
        int w = getWidth();
        int h = getHeight();
        if (mDrawCover) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(COVER_COLOR);
            canvas.drawRect(0, 0, w, h, mPaint);
        }
        if (mDrawIcon) {
            drawAdjustIcon(canvas, w / 2f, h / 2f, Math.min(w, h) / 3f);
        }
    }

    /**
     * Three slider lines, each with a knob at a different place, in a square of the given size
     * centred on (cx, cy).
     */
    private void drawAdjustIcon(Canvas canvas, float cx, float cy, float size) {
        float left = cx - size / 2;
        float right = cx + size / 2;
        float gap = size / 3;
        float[] knobs = {0.3f, 0.7f, 0.45f};
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(size / 16);
        for (int i = 0; i < knobs.length; i++) {
            float y = cy + (i - 1) * gap;
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(left, y, right, y, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(left + size * knobs[i], y, size / 9, mPaint);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    /** Changes the state without reporting it. */
    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    public void setDrawIcon(boolean isDrawIcon) {
        mDrawIcon = isDrawIcon;
        invalidate();
    }

    public void setDrawCover(boolean isDrawCover) {
        mDrawCover = isDrawCover;
        invalidate();
    }

    public void setOnCheckedListener(OnCheckedListener listener) {
        mOnCheckedListener = listener;
    }

    public interface OnCheckedListener {
        void onChecked(int clickcount);
    }
}
