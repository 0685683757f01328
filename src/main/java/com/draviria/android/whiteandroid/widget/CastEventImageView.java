/*
 * Image view that reports a click when a touch is released within 20 pixels of where it went down
 * on both axes, through its own OnClickListener interface rather than View's.
 */
package com.draviria.android.whiteandroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CastEventImageView extends ImageView
{
    private float mX;
    private float mY;

    public CastEventImageView(Context context)
    {
        this(context, null, 0);
    }

    public CastEventImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CastEventImageView(Context context, AttributeSet attrs,
                              int defStyle)
    {
        super(context, attrs, defStyle);
    }



    public boolean onTouchEvent(MotionEvent ev)
    {
        if (MotionEvent.ACTION_DOWN == ev.getAction())
        {
            mX = ev.getX();
            mY = ev.getY();
        }
        // A release close to the press position counts as a click
        if (MotionEvent.ACTION_UP == ev.getAction()
                && 20 > Math.abs(mX - ev.getX())
                && 20 > Math.abs(mY - ev.getY()) && null != mListener)
        {
            mListener.onClick(this);
        }
        // Every event is consumed, so the DOWN that records the start point keeps MOVE and UP
        // coming here.
        return true;
    }

    private OnClickListener mListener;

    /**
     * Takes the nested OnClickListener, so it overloads View's setter; only this listener is
     * called by onTouchEvent.
     */
    public void setOnClickListener(OnClickListener onClick)
    {
        mListener = onClick;
    }

    public interface OnClickListener
    {
        public void onClick(View view);
    }
}
