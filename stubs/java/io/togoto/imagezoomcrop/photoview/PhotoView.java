/*
 * Stand-in for the ImageZoomCrop library's PhotoView (io.togoto.imagezoomcrop.photoview), written
 * from CropActivity's use: an ImageView that the user zooms (pinch) and pans (drag) under a crop
 * window, that rotates, and that cuts out the part of the image inside the window.
 */
package io.togoto.imagezoomcrop.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The image is drawn rotated by its rotation, scaled by its scale and centred on a point of the
 * view. The crop window comes from the IGetImageBounds listener (the whole view without one). The
 * image always covers the window: the scale never drops below the minimum that fills the window,
 * and panning stops at the image's edges.
 */
public class PhotoView extends ImageView {

    /** How far the user may zoom in, as a multiple of the minimum scale. */
    private static final float MAX_ZOOM = 4f;

    private IGetImageBounds mImageBoundsListener;
    private final Matrix mMatrix = new Matrix();
    private float mImageRotation;
    private float mScale = 1f;
    private float mMinScale = 1f;
    private float mCenterX, mCenterY;
    /** False until the image has been fitted to the window once the views are laid out. */
    private boolean mFitted;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mCenterX -= distanceX;
                mCenterY -= distanceY;
                applyMatrix();
                return true;
            }
        });
    }

    public void setImageBoundsListener(IGetImageBounds listener) {
        mImageBoundsListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // the constructor of ImageView may get here before this class's fields exist
        if (mMatrix != null) {
            mFitted = false;
            fitWhenLaidOut();
        }
    }

    /**
     * Sets the minimum scale to the one at which the (rotated) image just fills the crop window,
     * raising the current scale to it if it is below. Before the views have a size this happens on
     * the first layout, together with a reset.
     */
    public void setMinimumScaleToFit() {
        if (!isReady()) {
            return;
        }
        RectF image = rotatedImageSize();
        Rect window = getWindowBounds();
        mMinScale = Math.max(window.width() / image.width(), window.height() / image.height());
        if (mScale < mMinScale) {
            mScale = mMinScale;
        }
        applyMatrix();
    }

    /** Back to the minimum scale with the image centred on the crop window; the rotation stays. */
    public void reset() {
        if (!isReady()) {
            return;
        }
        Rect window = getWindowBounds();
        mScale = mMinScale;
        mCenterX = window.exactCenterX();
        mCenterY = window.exactCenterY();
        applyMatrix();
    }

    /** Turns the image by the given degrees (negative: anticlockwise) and refits its minimum scale. */
    public void setRotationBy(float degrees) {
        mImageRotation = (mImageRotation + degrees) % 360;
        setMinimumScaleToFit();
    }

    /**
     * The part of the rotated image inside the crop window, at the image's own resolution (one
     * pixel of the result per pixel of the image).
     */
    public Bitmap getCroppedImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || !isReady()) {
            return null;
        }
        Rect window = getWindowBounds();
        int width = Math.max(1, Math.round(window.width() / mScale));
        int height = Math.max(1, Math.round(window.height() / mScale));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix(mMatrix);
        matrix.postTranslate(-window.left, -window.top);
        matrix.postScale(1 / mScale, 1 / mScale);
        canvas.concat(matrix);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isReady()) {
            return false;
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the crop window moves with the size: fit again after this layout
        mFitted = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitWhenLaidOut();
    }

    /**
     * Fits the image once after layout; posted so that the crop overlay beside this view has been
     * laid out too when its window is read.
     */
    private void fitWhenLaidOut() {
        if (mFitted || getWidth() == 0) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!mFitted && isReady()) {
                    mFitted = true;
                    setMinimumScaleToFit();
                    reset();
                }
            }
        });
    }

    private boolean isReady() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0;
    }

    private Rect getWindowBounds() {
        Rect window = mImageBoundsListener != null ? mImageBoundsListener.getImageBounds() : null;
        if (window == null || window.isEmpty()) {
            window = new Rect(0, 0, getWidth(), getHeight());
        }
        return window;
    }

    /** Width and height of the image's bounding box once rotated, at scale 1. */
    private RectF rotatedImageSize() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix rotation = new Matrix();
        rotation.setRotate(mImageRotation);
        rotation.mapRect(rect);
        return rect;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = Math.max(mMinScale, Math.min(mMinScale * MAX_ZOOM, mScale * factor));
        float applied = scale / mScale;
        // the point under the fingers stays where it is
        mCenterX = focusX + (mCenterX - focusX) * applied;
        mCenterY = focusY + (mCenterY - focusY) * applied;
        mScale = scale;
        applyMatrix();
    }

    /** Keeps the image over the whole crop window, then shows it with the current values. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF image = rotatedImageSize();
        Rect window = getWindowBounds();
        float halfWidth = image.width() * mScale / 2;
        float halfHeight = image.height() * mScale / 2;
        mCenterX = clamp(mCenterX, window.right - halfWidth, window.left + halfWidth, window.exactCenterX());
        mCenterY = clamp(mCenterY, window.bottom - halfHeight, window.top + halfHeight, window.exactCenterY());

        mMatrix.reset();
        mMatrix.postTranslate(-drawable.getIntrinsicWidth() / 2f, -drawable.getIntrinsicHeight() / 2f);
        mMatrix.postRotate(mImageRotation);
        mMatrix.postScale(mScale, mScale);
        mMatrix.postTranslate(mCenterX, mCenterY);
        setImageMatrix(mMatrix);
        invalidate();
    }

    /** value limited to [min, max]; when the range is empty (image smaller than the window) the centre. */
    private static float clamp(float value, float min, float max, float center) {
        if (min > max) {
            return center;
        }
        return Math.max(min, Math.min(max, value));
    }
}
