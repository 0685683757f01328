/*
 * Base for the app's screens. onCreate sets up a tinted translucent status bar on KitKat and
 * later, caches the application and context, and registers the network status receiver that
 * onDestroy unregisters. Subclasses change the bar colour by overriding setStatusColor, which runs
 * inside onCreate before mApplication is assigned, so an override must not use it. The remaining
 * methods are small helpers for toasts, fonts, coloured text, the soft keyboard and hiding the
 * navigation bar.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.receiver.NetworkStatusReceiver;
import com.draviria.android.whiteandroid.utils.StatusBarTintManager;

public class BaseActivity extends AppCompatActivity {
	protected Context mContext;
	protected View mRootView;
	public WhiteApplication mApplication;
	protected StatusBarTintManager mStatusBarTintManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			mStatusBarTintManager = new StatusBarTintManager(this);
			mStatusBarTintManager.setStatusBarTintEnabled(true);
			setStatusColor();
		}
		mApplication = (WhiteApplication) getApplication();
		mContext = this;
		NetworkStatusReceiver.registerReceiver(this);
	}

	@Override
	protected void onDestroy() {
		NetworkStatusReceiver.unregisterReceiver(this);
		super.onDestroy();
	}

	/**
	 * Relies on mStatusBarTintManager, which exists only when onCreate ran on KitKat or later.
	 */
	public void setStatusColor() {
		mStatusBarTintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bg_toolbar_white));
	}

	public void setFont(TextView tv, String fontPath) {
		AssetManager mgr = getAssets();
		// Loads the typeface from the assets folder on every call; fontPath is relative to that
		// folder.
		Typeface tf = Typeface.createFromAsset(mgr, fontPath);
		tv.setTypeface(tf);
	}

	public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public void back(View v) {
		finish();
	}

	public SpannableString getCustomColorString(String str, int color) {
		SpannableString ss = new SpannableString(str);
		ForegroundColorSpan fcs = new ForegroundColorSpan(color);
		// The colour covers the whole string, from index 0 to its length.
		ss.setSpan(fcs, 0, str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return ss;
	}

	public void toggleSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the keyboard if it is hidden and hides it if it is shown.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void hideNavigationBar(View.OnSystemUiVisibilityChangeListener listener) {
		mRootView = getWindow().getDecorView();
		mRootView.setOnSystemUiVisibilityChangeListener(listener);
		// Replaces any other system UI flags with just the hide-navigation flag; the listener is
		// told when the bar comes back.
		int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		mRootView.setSystemUiVisibility(flags);
	}
}
