package com.draviria.android.whiteandroid.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The text field of the edit screens (tet_by, tet_domain). An AppCompat EditText, so
 * it is tinted like the screens' other fields; callers use the plain EditText calls.
 */
public class TextEditText extends AppCompatEditText {

    public TextEditText(Context context) {
        super(context);
    }

    public TextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
