/*
 * Searches users by keyword and lists them, a page of mCount (20) at a time. search fixes the
 * keyword, resets paging and the adapter, and calls searchPeople for page 1. The adapter's
 * load-more footer then calls searchPeople for later pages as the user scrolls. Each good page is
 * appended to mData, the list FollowingPeopleAdapter shows, and mPage moves on. An empty later
 * page marks the end, and a failed or rejected request marks the footer failed so it can be
 * retried.
 */
package com.draviria.android.whiteandroid.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.adapter.BaseAutoLoadMoreAdapter;
import com.draviria.android.whiteandroid.adapter.FollowingPeopleAdapter;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches users by keyword with EditToActivity's search request, a page at a time. The rows are
 * FollowingPeopleAdapter's: a row opens that user's page, and its switch follows through
 * BindHintDialog.showOnFolow and, on success, posts the UserInfo on EventBus, which puts the user
 * at the top of FollowingPeopleActivity's list.
 */
public class SearchPeopleActivity extends BaseActivity implements View.OnClickListener {

    ImageView iv_left_btn;
    EditText et_keyword;
    TextView tv_search;

    WrapRecyclerView recycler_view;
    FollowingPeopleAdapter mAdapter;
    ArrayList<UserInfo> mData = new ArrayList<>();
    LinearLayoutManager mLinearLayoutManager;
    /**
     * Lets Gson build UserInfo objects, not maps, from the users array.
     */
    Type mType = new TypeToken<ArrayList<UserInfo>>(){}.getType();

    /**
     * Kept between pages, so load-more asks with the keyword of the last search rather than
     * whatever the field now holds.
     */
    private String mKeyword;
    private int mCount = 20;
    /**
     * The next page to ask for. It counts from 1 and each search resets it.
     */
    private int mPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_people);
        initView();
    }

    @Override
    public void setStatusColor() {
        mStatusBarTintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bg_toolbar_black));
    }

    private void initView() {
        iv_left_btn = (ImageView) findViewById(R.id.iv_left_btn);
        et_keyword = (EditText) findViewById(R.id.et_keyword);
        tv_search = (TextView) findViewById(R.id.tv_search);
        iv_left_btn.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        et_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; other actions return false,
                // so their default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        recycler_view = (WrapRecyclerView) findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(this);
        recycler_view.setLayoutManager(mLinearLayoutManager);
        // The adapter holds mData itself, so rows are added by appending to mData and notifying.
        mAdapter = new FollowingPeopleAdapter(this, recycler_view, mData);
        mAdapter.setFooterBackground(getResources().getColor(R.color.feed_black_bg));
        mAdapter.setOnLoadmoreListener(new BaseAutoLoadMoreAdapter.OnLoadmoreListener() {
            @Override
            public void onLoadmore() {
                // Fired by the footer. By then mKeyword and mPage are set, since the adapter
                // reaches the recycler only in search.
                searchPeople();
            }
        });
        // The adapter is attached by the first search, so the list asks for no page before a
        // keyword is there.
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_btn:
                back(v);
                break;
            case R.id.tv_search:
                search();
                break;
            default:
                break;
        }
    }

    /**
     * Blank input is ignored. A new search clears the list and restarts at page 1.
     */
    private void search() {
        mKeyword = et_keyword.getText().toString().trim();
        if (!TextUtils.isEmpty(mKeyword)) {
            mPage = 1;
            mData.clear();
            // Forgets the old rows' heights, so the footer's check that the list is taller than
            // the recycler starts over for the new list.
            mAdapter.resetItemHeight();
            // Attaches the adapter on the first search and binds the cleared list again on later
            // ones.
            recycler_view.setAdapter(mAdapter);
            searchPeople();
        }
    }

    /**
     * mPage moves on only after a page is appended; an empty page after the first ends paging.
     */
    private void searchPeople() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.service.example/app/search/follower")
                .append("?")
                .append("take_id=").append(mApplication.mUserInfo.take_id)
                .append("&access_token=").append(mApplication.mUserInfo.auth.access_token)
                .append("&version=").append(mApplication.mVersion)
                .append("&keyword=").append(Uri.encode(mKeyword))
                .append("&page=").append(mPage)
                .append("&count=").append(mCount);

        HttpUtil http = new HttpUtil(this);
        http.get(sb.toString(), new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    JSONArray usersArray = obj.optJSONObject("data").optJSONArray("users");
                    ArrayList<UserInfo> users = new Gson().fromJson(usersArray.toString(), mType);
                    // Suppose page 1 brings 20 users: they are appended and mPage becomes 2. If
                    // page 2 then brings none, onNoMore is called and mPage stays 2. An empty
                    // first page instead takes the else branch, leaving an empty list with an idle
                    // footer.
                    if (mPage > 1 && (users == null || users.size() == 0)) {
                        mAdapter.onNoMore();
                    } else {
                        mData.addAll(users);
                        mAdapter.notifyDataChanged();
                        // Advanced only here, so a page that failed is asked for again with the
                        // same number when the footer retries.
                        mPage++;
                    }
                } else {
                    // For the footer, a code other than 1 counts as a failed load, so it shows the
                    // failed state and retries when tapped.
                    mAdapter.onFailed();
                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // The footer can retry the same page, since mPage has not moved.
                mAdapter.onFailed();
            }
        });
    }
}
