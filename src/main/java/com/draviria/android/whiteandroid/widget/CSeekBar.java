/*
 * Draws a track with evenly spaced stops, a white segment from an origin stop to the selected
 * stop, a knob and the selected label, and lets the user drag the knob between stops. setString
 * gives the labels and their count, and onSizeChanged turns that count and the width into stop
 * positions in circlesX. onDraw and onTouchEvent both read those positions, so labels must be set
 * before the first layout. A drag ends by snapping the knob to the nearest stop and reporting its
 * index and numeric label.
 */
package com.draviria.android.whiteandroid.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.utils.ScreenUtil;

/**
 * Horizontal selector with one stop per label. The stop positions are built in onSizeChanged, and
 * built again for the current labels when a position is set after the view was laid out.
 */
public class CSeekBar extends View {
    private final String TAG = CSeekBar.class.getSimpleName();
    private Context mContext;
    private final float RADIUS_SMALL = ScreenUtil.dp2px(getContext(), 2.7f);
    private final float RADIUS_BIG = ScreenUtil.dp2px(getContext(), 13.4f);
    private float HEIGHT_LINE = ScreenUtil.dp2px(getContext(), 1.9f);
    private float MARGIN_LINE = RADIUS_BIG * 3;

    private float mHeight;
    private float mWidth;

    private float[] circlesX;
    private int countOfSmallCircle;

    /**
     * Current x of the knob's center; during a drag it follows the finger, otherwise it sits on
     * circlesX[currentPosition].
     */
    private float bigCircleX;

    private boolean mDrawSmallCircle = true;
    /**
     * Stop where the white segment starts; the segment runs from here to currentPosition in either
     * direction.
     */
    private int mOriginPosition;
    private int currentPosition;

    private Paint mPaint;

    private float textSize;
    private TextPaint mTextPaint;
    private String[] mText;
    private float textWidth;

    private float distanceX;
    private float startX;

    private boolean isFollowMode;

    public CSeekBar(Context context) {
        this(context, null);
    }

    public CSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CSeekBar);
        int defSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        textSize = typedArray.getInt(R.styleable.CSeekBar_seekTextSize, defSize);
        typedArray.recycle();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(textSize);

        // countOfSmallCircle is still zero at this point, so this gives stop 0 until a position
        // setter is called.
        currentPosition = countOfSmallCircle / 2;
    }

    public void setString(String[] strings) {
        mText = strings;
        // The count sizes circlesX only on the next onSizeChanged, so labels must be in place
        // before layout; at least two are needed for the stop spacing.
        countOfSmallCircle = strings.length;
        invalidate();
    }

    private onSelectListener mSelectListener;

    public void setOnSelectListener(onSelectListener listener) {
        this.mSelectListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawAdjustAxis(canvas);
        drawToOriginLine(canvas);
        if (mDrawSmallCircle) {
            drawSmallCircle(canvas);
        }
        drawLargeCircle(canvas);
        drawText(canvas);
    }


    /**
     * 绘制调节轴
     *
     * @param canvas
     */
    private void drawAdjustAxis(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(HEIGHT_LINE);
        mPaint.setColor(Color.parseColor("#404040"));
        canvas.drawLine(MARGIN_LINE, mHeight / 2, mWidth - MARGIN_LINE, mHeight / 2, mPaint);
    }

    /**
     * 绘制线到原点
     *
     * @param canvas
     */
    private void drawToOriginLine(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(HEIGHT_LINE);
        mPaint.setColor(Color.WHITE);
        // The segment ends on a stop position, not at bigCircleX, so while dragging it jumps from
        // stop to stop as the knob moves smoothly.
        canvas.drawLine(circlesX[mOriginPosition], mHeight / 2, circlesX[currentPosition], mHeight / 2, mPaint);
    }

    /**
     * 绘制小圆圈
     *
     * @param canvas
     */
    private void drawSmallCircle(Canvas canvas) {
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < countOfSmallCircle; i++) {
            canvas.drawCircle(circlesX[i], mHeight / 2, RADIUS_SMALL, mPaint);
        }
    }

    private void drawText(Canvas canvas) {
        textWidth = mTextPaint.measureText(mText[currentPosition]);
        canvas.drawText(mText[currentPosition], circlesX[currentPosition] - textWidth / 2, mHeight / 2 - RADIUS_BIG - 3 * RADIUS_SMALL, mTextPaint);
    }

    /**
     * 绘制大圆
     *
     * @param canvas
     */
    private void drawLargeCircle(Canvas canvas) {
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(bigCircleX, mHeight / 2, RADIUS_BIG, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                // A press grabs the knob only within its radius plus 5 pixels horizontally; the y
                // coordinate is not checked.
                if (Math.abs(startX - bigCircleX) <= (RADIUS_BIG + 5)) {
                    isFollowMode = true;
                } else {
                    isFollowMode = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isFollowMode) {
                    bigCircleX = circlesX[currentPosition];
                    invalidate();
                    // The selected label is parsed as a float for the listener, so labels must be
                    // numeric text or Float.parseFloat throws NumberFormatException.
                    if (mSelectListener != null)
                        mSelectListener.onSelect(currentPosition, Float.parseFloat(mText[currentPosition]));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isFollowMode) {
                    // Distance past the nearest stop to the left of the finger; with MARGIN_LINE
                    // 120 and distanceX 100, x 275 gives 55 and x 230 gives 10.
                    float remainder = Math.abs(event.getX() - MARGIN_LINE) % distanceX;

                    // Moves more than half a knob radius beyond either end of the track are
                    // ignored, leaving knob and selection as they were.
                    if (event.getX() >= MARGIN_LINE - RADIUS_BIG / 2 && event.getX() <= mWidth - MARGIN_LINE + RADIUS_BIG / 2) {
                        bigCircleX = event.getX();
                        if (bigCircleX <= MARGIN_LINE - distanceX / 2) {
                            bigCircleX = MARGIN_LINE;
                            remainder = 0;
                        }

                        // Rounds to the nearest stop: x 275 gives 155 / 100 = 1, and its remainder
                        // 55 exceeds 50, so stop 2; x 230 gives 1 with remainder 10, so stop 1.
                        int position = (int) (Math.abs(bigCircleX - MARGIN_LINE) / distanceX);
                        if (remainder > distanceX / 2) {
                            position = position + 1;
                        }

                        if (position < 0) position = 0;
                        if (position > countOfSmallCircle - 1) {
                            position = countOfSmallCircle - 1;
                            bigCircleX = mWidth - MARGIN_LINE;
                        }

                        currentPosition = position;
                        invalidate();
                    }
                }
                break;
        }
        // Every event is consumed, so the DOWN keeps MOVE and UP coming to this view for the whole
        // gesture.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        mWidth = w;
        circlesX = new float[countOfSmallCircle];
        // Stops are spread evenly between the margins: width 1000, MARGIN_LINE 120 and 5 labels
        // give spacing 760 / 4 = 190 and stops at 120, 310, 500, 690 and 880.
        distanceX = (mWidth - MARGIN_LINE * 2) / (countOfSmallCircle - 1);
        for (int i = 0; i < countOfSmallCircle; i++) {
            circlesX[i] = MARGIN_LINE + distanceX * i;
        }
        bigCircleX = circlesX[currentPosition];
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The context is cast to Activity to read the screen size, so the view must be created
        // with an Activity context.
        int[] size = getScreenSize((Activity) mContext);
        int layoutWidth = 0;
        int layoutHeight = 0;
        int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);

        if (widthSpecMode == View.MeasureSpec.EXACTLY) {
            layoutWidth = widthSpecSize;
        } else {
            layoutWidth = size[0];
            if (widthSpecMode == View.MeasureSpec.AT_MOST) {
                layoutWidth = Math.min(widthSpecSize, size[0]);
            }
        }

        int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

        if (heightSpecMode == View.MeasureSpec.EXACTLY) {
            layoutHeight = heightSpecSize;
        } else {
            // Without an exact height the view asks for six knob radii, room for the knob and the
            // label above it, capped under AT_MOST.
            layoutHeight = (int) (RADIUS_BIG * 6);
            if (heightSpecMode == View.MeasureSpec.AT_MOST) {
                layoutHeight = Math.min(heightSpecSize, layoutHeight);
            }
        }

        setMeasuredDimension(layoutWidth, layoutHeight);
    }

    private static int[] getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public void setDrawablSmallCircle(boolean drawSmallCircle) {
        this.mDrawSmallCircle = drawSmallCircle;
        invalidate();
    }

    /**
     * 设置原点位置
     *
     * @param position
     */
    public void setOriginPosition(int position) {
        this.mOriginPosition = position;
        currentPosition = mOriginPosition;
        // Reuses the stored size to rebuild circlesX and put the knob on the new stop; before the
        // first layout circlesX is null and onSizeChanged does this later.
        if (circlesX != null) onSizeChanged((int) mWidth, (int) mHeight, (int) mWidth, (int) mHeight);
        invalidate();
    }

    public void setCurrentPosition(int position) {
        // The position indexes circlesX and mText directly, so it must lie between 0 and the label
        // count minus one.
        this.currentPosition = position;
        // Once laid out, the knob moves to the new stop.
        if (circlesX != null) onSizeChanged((int) mWidth, (int) mHeight, (int) mWidth, (int) mHeight);
        invalidate();
    }

    public interface onSelectListener {
        void onSelect(int position, float value);
    }
}
