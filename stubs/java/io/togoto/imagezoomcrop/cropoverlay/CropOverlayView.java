/*
 * Stand-in for the ImageZoomCrop library's CropOverlayView (io.togoto.imagezoomcrop.cropoverlay),
 * written from CropActivity's use: the crop frame laid over a PhotoView.
 */
package io.togoto.imagezoomcrop.cropoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a crop window (a rectangle of the set width-to-height ratio, or the circle inside a square)
 * centred in the view, as large as fits within a margin, and dims everything outside it. The view
 * takes no touches, so they reach the PhotoView beneath it.
 */
public class CropOverlayView extends View {

    private static final int MARGIN_DP = 16;
    private static final int BORDER_DP = 2;

    private float mRatio = 1f;
    private boolean mCropCircle;

    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mDimPath = new Path();
    private final float mMargin;

    public CropOverlayView(Context context) {
        this(context, null);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        mMargin = MARGIN_DP * density;
        mDimPaint.setColor(Color.argb(160, 0, 0, 0));
        mDimPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(BORDER_DP * density);
    }

    /** A circular window (a square crop shown as its inscribed circle) or a rectangular one. */
    public void setCropCircle(boolean cropCircle) {
        mCropCircle = cropCircle;
        invalidate();
    }

    /** Width over height of the window, e.g. 0.75 for 3:4; a circle always uses 1. */
    public void setRatio(float ratio) {
        mRatio = ratio;
        invalidate();
    }

    /** The crop window in this view's coordinates; empty until the view has a size. */
    public Rect getImageBounds() {
        float availableWidth = getWidth() - 2 * mMargin;
        float availableHeight = getHeight() - 2 * mMargin;
        if (availableWidth <= 0 || availableHeight <= 0) {
            return new Rect();
        }
        float ratio = mCropCircle || mRatio <= 0 ? 1f : mRatio;
        float width = availableWidth;
        float height = width / ratio;
        if (height > availableHeight) {
            height = availableHeight;
            width = height * ratio;
        }
        int left = Math.round((getWidth() - width) / 2);
        int top = Math.round((getHeight() - height) / 2);
        return new Rect(left, top, left + Math.round(width), top + Math.round(height));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = getImageBounds();
        if (bounds.isEmpty()) {
            return;
        }
        mDimPath.reset();
        mDimPath.setFillType(Path.FillType.EVEN_ODD);
        mDimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (mCropCircle) {
            mDimPath.addCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, Path.Direction.CW);
        } else {
            mDimPath.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom, Path.Direction.CW);
        }
        canvas.drawPath(mDimPath, mDimPaint);

        if (mCropCircle) {
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, mBorderPaint);
        } else {
            canvas.drawRect(bounds, mBorderPaint);
        }
    }
}
