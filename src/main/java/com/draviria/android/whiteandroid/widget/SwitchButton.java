/*
 * Image button with two states, each shown by a drawable from XML attributes; mIsSel holds the
 * state and is used by isSelected and setSelected in place of View's own selected flag. Each touch
 * DOWN flips the state through performClick and tells the listener the new value.
 */
package com.draviria.android.whiteandroid.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.draviria.android.whiteandroid.R;

public class SwitchButton extends ImageButton {

    private OnStateChangeListener mListener;
    private Drawable bg_nor;
    private Drawable bg_sel;
    private boolean mIsSel;

    private boolean mIsSendEventToParent;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
        bg_nor = ta.getDrawable(R.styleable.SwitchButton_switchNormal);
        bg_sel = ta.getDrawable(R.styleable.SwitchButton_switchSelected);
        mIsSel = ta.getBoolean(R.styleable.SwitchButton_switchState, false);
        ta.recycle();
        initBackgroud();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The state flips on press, not release, and a press that is later dragged off still
            // counts.
            performClick();
        }
        // When sending to the parent, returning false on DOWN stops further events of the gesture
        // coming here and lets the parent handle the touch.
        return !mIsSendEventToParent;
    }

    public void setSendEventToParent(boolean isSendEventToParent) {
        mIsSendEventToParent = isSendEventToParent;
    }

    @Override
    public boolean isSelected() {
        return mIsSel;
    }

    /**
     * Shows the drawable for the current state without changing it; the constructor calls it after
     * reading the attributes.
     */
    public void initBackgroud() {
        if (mIsSel) setImageDrawable(bg_sel);
        else setImageDrawable(bg_nor);
    }

    public void setBackgroud() {
        if (mIsSel) {
            setImageDrawable(bg_nor);
            mIsSel = false;
        } else {
            setImageDrawable(bg_sel);
            mIsSel = true;
        }
    }

    @Override
    public boolean performClick() {
        setBackgroud();
        if (null != mListener) {
            mListener.onStateChange(mIsSel);
        }
        return true;
    }

    @Override
    public void setSelected(boolean selected) {
        // Sets the state without calling the listener, unlike performClick.
        mIsSel = selected;
        if (selected) {
            setImageDrawable(bg_sel);
        } else {
            setImageDrawable(bg_nor);
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mListener = listener;
    }

    public interface OnStateChangeListener {
        public void onStateChange(boolean sel);
    }
}
