/*
 * Loading indicator inflated from a layout: three dots pulse their alpha forever from
 * construction, and a square turns in 45-degree steps while started. The square uses one
 * ObjectAnimator whose end listener sets the next target angle and starts it again unless the stop
 * flag is set, so each step chains to the next.
 */
package com.draviria.android.whiteandroid.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.draviria.android.whiteandroid.R;

public class RefreshAnimation extends RelativeLayout {
    View rl_container;
    View square;
    View dot1;
    View dot2;
    View dot3;
    View v_line;

    private ObjectAnimator mAnim;
    private boolean mStopSquareAnim = true;

    public RefreshAnimation(Context context) {
        this(context, null);
    }

    public RefreshAnimation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.animation_refresh, this, true);
        rl_container = findViewById(R.id.rl_container);
        square = findViewById(R.id.square);
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        v_line = findViewById(R.id.v_line);
        playDotAnimation(dot1, 1);
        playDotAnimation(dot2, 2);
        playDotAnimation(dot3, 3);
        initSquareAnimation(square);
    }

    private final void playDotAnimation(View view, int n) {
        // Dots start 0, 400 and 800 ms apart; the start delay applies only to the first run, so
        // the stagger lasts across the infinite reversing fades between 1 and 0.3.
        long startOffset = (n - 1) * 400;
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.3f);
        alpha.setRepeatMode(ValueAnimator.REVERSE);
        alpha.setRepeatCount(ValueAnimator.INFINITE);
        alpha.setDuration(800);
        alpha.setStartDelay(startOffset);
        alpha.start();
    }

    private final void initSquareAnimation(View view) {
        // With a single value the animator runs from the square's current rotation to -45 degrees.
        mAnim = ObjectAnimator.ofFloat(view, "rotation", -45f);
        mAnim.setStartDelay(200);
        mAnim.setDuration(300);
        mAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Step the rotation by another 45 degrees each run, wrapping after a full turn
                ObjectAnimator anim = (ObjectAnimator) animation;
                Float value = (Float) anim.getAnimatedValue();
                // Targets are exact multiples of 45, so the end value matches one branch; after
                // -360 the range is set explicitly from 0 to -45 so the next turn starts from an
                // unrotated square.
                if (-45f == value) {
                    anim.setFloatValues(-90f);
                } else if (-90f == value) {
                    anim.setFloatValues(-135f);
                } else if (-135f == value) {
                    anim.setFloatValues(-180f);
                } else if (-180f == value) {
                    anim.setFloatValues(-225f);
                } else if (-225f == value) {
                    anim.setFloatValues(-270f);
                } else if (-270f == value) {
                    anim.setFloatValues(-315f);
                } else if (-315f == value) {
                    anim.setFloatValues(-360f);
                } else if (-360f == value) {
                    anim.setFloatValues(0f, -45f);
                }
                // The end handler fires after every step, so the flag is what ends the loop; the
                // next target is already set when it does.
                if (!mStopSquareAnim) anim.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void startSquareAnimation() {
        mAnim.start();
        // The flag is cleared after start, but the first end handler runs only after the 200 ms
        // delay and 300 ms step, so it already reads false.
        mStopSquareAnim = false;
    }

    public void stopSquareAnimation() {
        // Does not cancel the running step; the square finishes its current 45 degrees and stays
        // there, and a later start continues from the next target.
        mStopSquareAnim = true;
    }

    public void setLineVisible(int visiblity) {
        v_line.setVisibility(visiblity);
    }

    public void setWholeColor(int color) {
        rl_container.setBackgroundColor(color);
        square.setBackgroundResource(R.drawable.bg_square_transparent);
    }
}
