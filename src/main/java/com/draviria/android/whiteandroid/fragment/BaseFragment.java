/*
 * Base fragment that keeps a reference to its host activity, typed as T, and offers helpers for a
 * short toast and for colouring a whole string.
 */
package com.draviria.android.whiteandroid.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.draviria.android.whiteandroid.activity.BaseActivity;

public class BaseFragment<T extends BaseActivity> extends Fragment {
	public T mActivity;
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so it is ready early. After erasure the cast checks only
		// BaseActivity.
		mActivity=(T) getActivity();
		super.onCreate(savedInstanceState);
	}

	public void showToast(String text){
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	public SpannableString getCustomColorString(String content, int color) {
		SpannableString spanString = new SpannableString(content);
		ForegroundColorSpan span = new ForegroundColorSpan(color);
		// The span covers the whole text. With INCLUSIVE_EXCLUSIVE, text inserted at the start
		// takes the colour and text appended at the end does not.
		spanString.setSpan(span, 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return spanString;
	}
}
