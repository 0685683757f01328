/*
 * ImageView that remembers the last alpha it was given so getBitmap can bake that alpha into a new
 * copy of its drawable's bitmap. setAlpha applies the value to the drawable instead of the view,
 * and both methods need a drawable to be set; getBitmap further needs it to be a BitmapDrawable.
 */
package com.draviria.android.whiteandroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BImageView extends ImageView{
    /**
     * Alpha fraction in the 0..1 range, as passed to setAlpha.
     */
    private float mAlpha;


    public BImageView(Context context) {
        this(context, null);
    }


    public BImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public BImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAlpha(float alpha) {
        mAlpha = alpha;
        // Scaled to the drawable's 0-255 range; super.setAlpha is not called, so the view's own
        // alpha stays as it was.
        this.getDrawable().setAlpha((int)(255 * alpha));

    }

    /**
     * Returns a same-size ARGB_8888 copy painted with alpha mAlpha * 255, so 0.5 gives 127. mAlpha
     * stays 0 until setAlpha is called.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = drawableToBitamp(this.getDrawable());
        Paint paint = new Paint();
        paint.setAlpha((int)(mAlpha * 255));
        Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // 创建一个新的和SRC长度宽度一样的位图

// 将该图片作为画布
        Canvas canvas = new Canvas(temp);
        Rect desRect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        // A null source rect draws the whole bitmap into a destination of the same size, so
        // nothing is stretched.
        canvas.drawBitmap(bitmap, null, desRect, paint);

        return temp;
    }

    private Bitmap drawableToBitamp(Drawable drawable) {
        // Throws ClassCastException for any drawable that is not a BitmapDrawable.
        BitmapDrawable bd = (BitmapDrawable) drawable;
        return bd.getBitmap();
    }

}
