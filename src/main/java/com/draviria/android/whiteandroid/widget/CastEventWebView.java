/*
 * WebView that declines every touch: onTouchEvent returns false without calling WebView's own
 * handler, so its touch handling is skipped and each event is left to the parent views.
 */
package com.draviria.android.whiteandroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CastEventWebView extends WebView {
    public CastEventWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    public CastEventWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CastEventWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CastEventWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
