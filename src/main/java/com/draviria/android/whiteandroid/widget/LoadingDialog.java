package com.draviria.android.whiteandroid.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinning indicator over the screen while work runs; the caller shows and dismisses it. Back
 * closes it, a touch outside does not.
 */
public class LoadingDialog extends Dialog {

    private static LoadingDialog sInstance;

    /** The context the dialog was made for. */
    private Context mOwner;

    private LoadingDialog(Context context) {
        super(context);
        mOwner = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
    }

    /**
     * The same context gets the same dialog back; another context (a new screen) replaces it,
     * because a dialog can only show in the window of the screen it was made for.
     */
    public static LoadingDialog getInstance(Context context) {
        if (sInstance == null || sInstance.mOwner != context) {
            sInstance = new LoadingDialog(context);
        }
        return sInstance;
    }
}
