/*
 * Lets the user pick a recipient by typing a name, searching their followers through a paged
 * request, and tapping a result; the choice goes back to the caller in the TO and TO_TAKE_ID
 * extras. Typing switches which header buttons are visible. search resets the paging and the list,
 * searchPeople loads one page into mData, and the adapter's load-more callback calls searchPeople
 * again for the next page. Responses whose query or page no longer match the current state are
 * ignored.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.adapter.BaseAutoLoadMoreAdapter;
import com.draviria.android.whiteandroid.adapter.ToSomebodyAdapter;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.utils.CustomLengthFilter;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditToActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = EditToActivity.class.getSimpleName();
	/**
	 * These keys serve both for the initial name passed in and for the chosen result passed back.
	 */
	public static final String TO = "to";
	public static final String TO_TAKE_ID = "to_take_id";
	
	ImageView iv_left_btn;
	EditText et_to;
	ImageView iv_close;
	TextView tv_finish;
	TextView tv_search;
	
	PullToRefreshLayout ptrl;
	WrapRecyclerView recycler_view;
	ToSomebodyAdapter mAdapter;
	/**
	 * Shared with the adapter; it is changed in place and then the adapter is notified.
	 */
	ArrayList<UserInfo> mData = new ArrayList<UserInfo>();
	LinearLayoutManager mLinearLayoutManager;
	/**
	 * Tells Gson to decode the users array into an ArrayList of UserInfo.
	 */
	Type mType = new TypeToken<ArrayList<UserInfo>>(){}.getType();
	
	private String mTo;
	/**
	 * Page size for each request; mPage is the next page to fetch, starting at 1.
	 */
	private int mCount = 20;
	private int mPage = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_to);
		// The caller must supply TO, because initView reads its length.
		mTo = getIntent().getStringExtra(TO);
		initView();
	}
	
	private void initView() {
		iv_left_btn = (ImageView) findViewById(R.id.iv_left_btn);
		et_to = (EditText) findViewById(R.id.et_to);
		iv_close = (ImageView) findViewById(R.id.iv_close);
		tv_finish = (TextView) findViewById(R.id.tv_finish);
		tv_search = (TextView) findViewById(R.id.tv_search);
		tv_search.setOnClickListener(this);
		et_to.setText(mTo);
		// Places the cursor at the end of the initial name.
		et_to.setSelection(mTo.length());
		setRightBtn(mTo);
		et_to.setFilters(new InputFilter[]{new CustomLengthFilter(32)});
		et_to.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setRightBtn(s);				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		et_to.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search action is handled; other actions return false so default
				// handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { 
					search();
					handled = true;
				}
				return handled;
			}
		});
		iv_left_btn.setOnClickListener(this);
		iv_close.setOnClickListener(this);
		tv_finish.setOnClickListener(this);
		
		initList();
	}

	private void initList() {
		ptrl = (PullToRefreshLayout) findViewById(R.id.ptrl);
		// Both pull gestures are off; paging comes only from the adapter's load-more callback.
		ptrl.setPullDownEnable(false);
		ptrl.setPullUpEnable(false);
		recycler_view = (WrapRecyclerView) ptrl.getPullableView();

		mLinearLayoutManager = new LinearLayoutManager(this);
        recycler_view.setLayoutManager(mLinearLayoutManager);
        mAdapter = new ToSomebodyAdapter(this, recycler_view, mData);
        mAdapter.setOnItemClickListener(new BaseAutoLoadMoreAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Returns the tapped row's username and take_id, then finishes.
				setResult(mData.get(position).username, mData.get(position).take_id);
			}
			
			@Override
			public void onItemLongClick(View view, int postition) {}
		});
        mAdapter.setOnLoadmoreListener(new BaseAutoLoadMoreAdapter.OnLoadmoreListener() {
			@Override
			public void onLoadmore() {
				searchPeople();
			}
		});
        recycler_view.setAdapter(mAdapter);
	}
	
	private void setRightBtn(CharSequence str) {
		// Empty text shows only the finish button; any text shows the close and search buttons
		// instead.
		if (TextUtils.isEmpty(str)) {
			iv_close.setVisibility(View.GONE);
			tv_finish.setVisibility(View.VISIBLE);
			tv_search.setVisibility(View.GONE);					
		} else {
			iv_close.setVisibility(View.VISIBLE);
			tv_finish.setVisibility(View.GONE);
			tv_search.setVisibility(View.VISIBLE);							
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left_btn:
			back(v);
			toggleSoftInput();
			break;
		case R.id.tv_search:
			search();
			break;
		case R.id.tv_finish:
			toggleSoftInput();
			// Returns an empty name and an empty id with RESULT_OK.
			setResult("", "");
			break;
		case R.id.iv_close:
			// Clears both mTo and the field; setText also triggers the watcher, which updates the
			// buttons.
			mTo = "";
			et_to.setText(mTo);
			iv_close.setVisibility(View.GONE);
			setRightBtn(mTo);
			break;
		}
	}

	private final void search() {
		mTo = et_to.getText().toString().trim();
		// Blank or whitespace-only input does nothing. Otherwise the search restarts from page 1
		// with an empty list and a reattached adapter.
		if (!TextUtils.isEmpty(mTo)) {
			mPage = 1;
			mData.clear();
			mAdapter.resetItemHeight();
			recycler_view.setAdapter(mAdapter);
			searchPeople();
		}
	}
	
	private final void searchPeople() {
		StringBuilder sb = new StringBuilder();
		// Only the keyword is URI-encoded; the other values are appended as they are.
		sb.append("https://api.service.example/app/search/follower")
		.append("?")
		.append("take_id=")
		.append(mApplication.mUserInfo.take_id)
		.append("&access_token=")
		.append(mApplication.mUserInfo.auth.access_token)
		.append("&version=")
		.append(mApplication.mVersion)
		.append("&keyword=")
		.append(Uri.encode(mTo))
		.append("&page=")
		.append(mPage)
		.append("&count=")
		.append(mCount);

		String url = sb.toString();
		// Captures the query and page so a late response can be matched against the current state.
		final String to = mTo;
		final int page = mPage;
		HttpUtil http = new HttpUtil(this);
		http.get(url, new HttpUtil.HttpCallback() {
			@Override
			public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
				// An answer to an earlier search or page is dropped.
				if (!to.equals(mTo) || page != mPage) return;
				if (1 == response.code) {
					// The first page scrolls to the top and starts the list with a row holding
					// just the typed name.
					if (1 == mPage) {
						mLinearLayoutManager.scrollToPosition(0);
						// the typed name itself is offered as the first entry
						UserInfo user = new UserInfo();
						user.username = mTo;
						mData.add(user);
						recycler_view.setAdapter(mAdapter);
					}
					JSONArray usersArray = obj.optJSONObject("data").optJSONArray("users");
					ArrayList<UserInfo> users = new Gson().fromJson(usersArray.toString(), mType);
					// An empty page after the first marks the end of the list. An empty first page
					// still shows the typed-name row and moves mPage to 2.
					if (mPage > 1 && (users == null || users.size() == 0))
						mAdapter.onNoMore();
					else {
						mData.addAll(users);
						mAdapter.notifyDataChanged();
						// mPage advances only when a page is added, so a failed request is retried
						// with the same page.
						mPage++;
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_to.getWindowToken(), 0);
					}
				} else {
					// A non-success code stops the loader's progress and shows the server's
					// message.
					mAdapter.onFailed();
					showToast(response.message);
				}
			}
			@Override
			public void onFailure(Request request, IOException e) {
				mAdapter.onFailed();
			}
		});
	}
	
	/**
	 * Overloads Activity.setResult. It always reports RESULT_OK and then closes the screen.
	 */
	private void setResult(String to, String takeId) {
    	Intent intent = new Intent();
        intent.putExtra(TO, to);
        intent.putExtra(TO_TAKE_ID, takeId);
        setResult(RESULT_OK, intent);
        finish();
	}
}
