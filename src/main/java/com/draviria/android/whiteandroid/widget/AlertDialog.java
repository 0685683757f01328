/*
 * Inflates the dialog_alert layout into a dialog with no title and a transparent background. It
 * keeps the four text views in package-visible fields so the nested Builder can fill them. The
 * Builder stores the texts and listeners, and create() builds the dialog, copies them across and
 * hides each view that got no text. Clicks from both buttons go to one onClick, which tells them
 * apart by view id.
 */
package com.draviria.android.whiteandroid.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;

/**
 * The app's own notice dialog (layout dialog_alert): a title, a message and up to two buttons.
 * A button is shown only when the Builder set it; clicking it closes the dialog and then calls its
 * listener with BUTTON_NEGATIVE or BUTTON_POSITIVE.
 */
public class AlertDialog extends Dialog implements View.OnClickListener {

    /**
     * Package-visible so that Builder.create() can set the texts directly after construction.
     */
    TextView tv_alert_title;
    TextView tv_alert_message;
    TextView tv_alert_negative;
    TextView tv_alert_positive;

    /**
     * Null when the Builder got no listener; a click on that button then only closes the dialog.
     */
    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnClickListener mPositiveListener;

    /**
     * Private, so dialogs are made only through Builder.create().
     */
    private AlertDialog(Context context) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        tv_alert_title = (TextView) v.findViewById(R.id.tv_alert_title);
        tv_alert_message = (TextView) v.findViewById(R.id.tv_alert_message);
        tv_alert_negative = (TextView) v.findViewById(R.id.tv_alert_negative);
        tv_alert_positive = (TextView) v.findViewById(R.id.tv_alert_positive);
        tv_alert_negative.setOnClickListener(this);
        tv_alert_positive.setOnClickListener(this);

        // Must come before setContentView. The layout draws its own white panel.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(v);
        // Replaces the window's default background, so that only the layout's own panel shows and
        // no default frame appears around it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the listener runs, so a listener that opens another dialog or screen
        // does so with this one already closed.
        dismiss();
        switch (v.getId()) {
            case R.id.tv_alert_negative:
                if (mNegativeListener != null) {
                    mNegativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                }
                break;
            case R.id.tv_alert_positive:
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                break;
        }
    }

    /**
     * Collects the texts and listeners; create() puts them on a new dialog.
     */
    public static class Builder {
        private Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mNegativeText;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mNegativeListener;
        private DialogInterface.OnClickListener mPositiveListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            // getText keeps any styling in the string resource, because it returns a CharSequence
            // rather than a String.
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveText = mContext.getText(textId);
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog from the Builder's current values, so one Builder can
         * create several dialogs.
         */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext);
            setText(dialog.tv_alert_title, mTitle);
            setText(dialog.tv_alert_message, mMessage);
            setText(dialog.tv_alert_negative, mNegativeText);
            setText(dialog.tv_alert_positive, mPositiveText);
            dialog.mNegativeListener = mNegativeListener;
            dialog.mPositiveListener = mPositiveListener;
            return dialog;
        }

        /** A part left unset stays hidden. */
        private void setText(TextView view, CharSequence text) {
            view.setText(text);
            // Example: a Builder given only setMessage and setPositiveButton yields a dialog whose
            // title and negative button are GONE.
            view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    }
}
