/*
 * Stand-in for the IconButton library's IconButton (com.phillipcalvin.iconbutton), written from
 * ShareDialog's use: a Button whose compound icon sits right beside its centred text instead of at
 * the button's edge.
 */
package com.phillipcalvin.iconbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The icon is given as usual (android:drawableLeft / drawableRight, with android:drawablePadding
 * between icon and text). The button widens its own left and right padding equally so that icon
 * and text together are centred.
 */
public class IconButton extends Button {

    private int mBasePaddingLeft;
    private int mBasePaddingRight;

    public IconButton(Context context) {
        super(context);
        init();
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBasePaddingLeft = getPaddingLeft();
        mBasePaddingRight = getPaddingRight();
    }

    /** Width of the text as shown (in capitals, by the button style) plus each side icon and its gap. */
    private int contentWidth() {
        CharSequence text = getTransformationMethod() == null ? getText()
                : getTransformationMethod().getTransformation(getText(), this);
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, getPaint()));
        Drawable[] drawables = getCompoundDrawables();
        for (int i = 0; i <= 2; i += 2) {
            if (drawables[i] != null) {
                width += drawables[i].getBounds().width() + getCompoundDrawablePadding();
            }
        }
        return width;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int room = (right - left) - mBasePaddingLeft - mBasePaddingRight;
        int extra = Math.max(0, (room - contentWidth()) / 2);
        if (getPaddingLeft() != mBasePaddingLeft + extra || getPaddingRight() != mBasePaddingRight + extra) {
            setPadding(mBasePaddingLeft + extra, getPaddingTop(), mBasePaddingRight + extra, getPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }
}
