/*
 * Compound view that pairs a checkable CImageView with a caption and an icon, inflated from
 * view_ccheckedbox into itself. The setters pass straight through to the child views, and checked
 * state lives in the CImageView. The caption is white when checked and uses the inactive filter
 * color otherwise. Clicks reported by the CImageView are raised again through OnCheckedListener,
 * with this box as the source.
 */
package com.draviria.android.whiteandroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;

public class CCheckedBox extends LinearLayout {


    CImageView civ_image;
    TextView tv_text;
    ImageView iv_icon;
    private OnCheckedListener mOnCheckedListener;

    public CCheckedBox(Context context) {
        this(context, null);
    }

    public CCheckedBox(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CCheckedBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // attachToRoot true makes this LinearLayout the parent of the inflated children, which
        // lets the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_ccheckedbox, this,true);


        civ_image = (CImageView)findViewById(R.id.civ_image);
        // tv_text is read only when the callback fires, and by then the constructor has assigned
        // it.
        civ_image.setOnCheckedListener(new CImageView.OnCheckedListener() {

            @Override
            public void onChecked(int clickcount) {
                // With no listener set, the caption color is left unchanged as well; with one, the
                // caption turns white on every report, whatever the clickcount.
                if (mOnCheckedListener != null) {
                    tv_text.setTextColor(getResources().getColor(R.color.white));
                    mOnCheckedListener.onChecked(CCheckedBox.this, clickcount);
                }
            }
        });

        tv_text = (TextView)findViewById(R.id.tv_text);
        // Starts in the unchecked color, the same as setChecked(false).
        tv_text.setTextColor(getResources().getColor(R.color.filter_text_inactive));
        iv_icon = (ImageView)findViewById(R.id.iv_icon);
    }

    public void setText(CharSequence text) {
        tv_text.setText(text);
    }

    public void setImage(Bitmap bitmap) {
        civ_image.setImageBitmap(bitmap);
    }

    public void setImage(int resId) {
        civ_image.setImageResource(resId);
    }

    public void setIcon(int resId) {
        // Sets the icon as the background, not as the image source, unlike setImage.
        iv_icon.setBackgroundResource(resId);
    }

    /**
     * Applies to the image child rather than this layout, and takes a resource id, so it overloads
     * View.setBackground(Drawable) instead of overriding it.
     */
    public void setBackground(int resId) {
        civ_image.setBackgroundResource(resId);
    }

    public void setScaleType(ImageView.ScaleType type) {
        civ_image.setScaleType(type);
    }

    /**
     * Updates the image state and caption color directly, without calling mOnCheckedListener
     * itself.
     */
    public void setChecked(boolean isChecked) {
        civ_image.setChecked(isChecked);
        if(isChecked) {
            tv_text.setTextColor(getResources().getColor(R.color.white));
        } else {
            tv_text.setTextColor(getResources().getColor(R.color.filter_text_inactive));
        }
    }

    public void setDrawIcon(boolean isDrawIcon) {
        civ_image.setDrawIcon(isDrawIcon);
    }

    public void setDrawCover(boolean isDrawCover) {
        civ_image.setDrawCover(isDrawCover);
    }

    public void setOnCheckedListener(OnCheckedListener listener) {
        mOnCheckedListener = listener;
    }

    /**
     * clickcount is passed through unchanged from CImageView.
     */
    public interface OnCheckedListener {
        void onChecked(CCheckedBox checkBox, int clickcount);
    }
}
