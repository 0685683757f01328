/*
 * RadioGroup that calls a click listener each time a touch is released over it, seen from the
 * intercept hook, then keeps the default intercept decision.
 */
package com.draviria.android.whiteandroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

public class NavigateRadioGroup extends RadioGroup {
    private View.OnClickListener mListener;
    int mCount;

    public NavigateRadioGroup(Context context) {
        super(context);
    }

    public NavigateRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Stored here instead of passed to the superclass, so View's own click handling never sees
        // it; it must be set before any release reaches the group.
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (MotionEvent.ACTION_UP == event.getAction()) {
            mListener.onClick(this);
        }
        return super.onInterceptTouchEvent(event);
    }
}
