/*
 * Shows the signed-in user's followed people as a list that grows one page at a time from a web
 * API. initView wires the views and adapter and makes the first request. getFollowingPeople
 * appends each page's users to mData and advances mPage, so later load-more requests ask for the
 * next page. EventBus delivers a UserInfo to onEvent, which puts it at the top of the list unless
 * it is already present. The activity registers with EventBus in onCreate and unregisters in
 * onDestroy, so events arrive only while it exists.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.adapter.BaseAutoLoadMoreAdapter;
import com.draviria.android.whiteandroid.adapter.FollowingPeopleAdapter;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowingPeopleActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = FollowingPeopleActivity.class.getSimpleName();

    LinearLayout ll_no_following_hint;
    TextView tv_to_explore;

    LinearLayoutManager mLinearLayoutManager;

    ImageView iv_left_btn;
    ImageView iv_right_btn;

    WrapRecyclerView recycler_view;
    PullToRefreshLayout ptrl;
    FollowingPeopleAdapter mAdapter;
    /**
     * Backing list shared with the adapter. Paged responses are appended and EventBus users are
     * inserted at index 0, so it only grows while the screen is open.
     */
    ArrayList<UserInfo> mData = new ArrayList<>();
    /**
     * Gson needs this TypeToken because erasure leaves a plain ArrayList.class unable to tell Gson
     * the element type is UserInfo.
     */
    Type mType = new TypeToken<ArrayList<UserInfo>>(){}.getType();

    /**
     * Page size sent as "count". mPage is the next page to request and starts at 1.
     */
    private int mCount = 10;
    private int mPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following_people);
        EventBus.getDefault().register(this);
        initView();

    }

    @Override
    public void setStatusColor() {
        mStatusBarTintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bg_toolbar_black));
    }

    private void initView() {
        iv_left_btn = (ImageView) findViewById(R.id.iv_left_btn);
        iv_right_btn = (ImageView) findViewById(R.id.iv_right_btn);
        iv_left_btn.setOnClickListener(this);
        iv_right_btn.setOnClickListener(this);

        ll_no_following_hint = (LinearLayout) findViewById(R.id.ll_no_following_hint);
        tv_to_explore = (TextView) findViewById(R.id.tv_to_explore);
        tv_to_explore.setOnClickListener(this);

        ptrl = (PullToRefreshLayout) findViewById(R.id.ptrl);
        // Both pull gestures are turned off (pull-up a few lines below), so new pages come only
        // through the adapter's load-more callback.
        ptrl.setPullDownEnable(false);
        recycler_view = (WrapRecyclerView) ptrl.getPullableView();

        mLinearLayoutManager = new LinearLayoutManager(this);
        recycler_view.setLayoutManager(mLinearLayoutManager);

        ptrl.setPullUpEnable(false);
        mAdapter = new FollowingPeopleAdapter(this, recycler_view, mData);
        mAdapter.setFooterBackground(getResources().getColor(R.color.feed_black_bg));
        // The adapter calls this when more rows are needed. Each call requests page mPage, which
        // the success handler then advances.
        mAdapter.setOnLoadmoreListener(new BaseAutoLoadMoreAdapter.OnLoadmoreListener() {
            @Override
            public void onLoadmore() {
                getFollowingPeople();
            }
        });
        recycler_view.setAdapter(mAdapter);
        // Initial request for page 1. It runs after the adapter is attached so the response has a
        // list to fill.
        getFollowingPeople();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_btn:
                back(v);
                break;
            case R.id.iv_right_btn: {
                Intent intent = new Intent(mContext, SearchPeopleActivity.class);
                startActivity(intent);
            }
            break;
            // Leaves for the explore section of MainActivity. finish() takes this screen off the
            // back stack.
            case R.id.tv_to_explore: {
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.putExtra(MainActivity.ACTION, MainActivity.ACTION_TO_EXPLORE);
                startActivity(intent);
                finish();
            }
            break;
            default:
                break;
        }
    }

    private final void getFollowingPeople() {
        StringBuilder sb = new StringBuilder();
        // take_id and to_take_id both carry the current user's id, so the request asks for that
        // user's own followed people. With mPage 3 the query ends "&page=3&count=10".
        sb.append("https://api.social.example/api/friendships/friends").append("?")
                .append("take_id=").append(mApplication.mUserInfo.take_id)
                .append("&to_take_id=").append(mApplication.mUserInfo.take_id)
                .append("&access_token=").append(mApplication.mUserInfo.auth.access_token)
                .append("&version=").append(mApplication.mVersion)
                .append("&page=").append(mPage)
                .append("&count=").append(mCount);
        String url = sb.toString();

        HttpUtil http = new HttpUtil(this);
        http.get(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                // A code of 1 is treated as success. Any other code is shown to the user as the
                // server's message and marks the load as failed.
                if (1 == response.code) {
                    JSONArray usersArray = obj.optJSONObject("data").optJSONArray("users");

                    // Parses the "users" array under "data" into UserInfo objects using mType.
                    ArrayList<UserInfo> users = new Gson().fromJson(usersArray.toString(), mType);

                    // An empty result after the first page means the list is exhausted. mPage is
                    // not advanced, so the adapter is told there is no more instead. An empty
                    // first page takes the else branch and shows the empty hint.
                    if (mPage > 1 && (users == null || users.size() == 0)) {
                        mAdapter.onNoMore();
                    } else {
                        mData.addAll(users);
                        mAdapter.notifyDataChanged();
                        if (mData.size() == 0) {
                            ll_no_following_hint.setVisibility(View.VISIBLE);
                        } else {
                            ll_no_following_hint.setVisibility(View.GONE);
                        }
                        // Advances only after rows were handled. For example, a first page of 10
                        // users leaves mPage at 2 for the next load-more.
                        mPage++;
                    }
                } else {
                    mAdapter.onFailed();
                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // Network or IO failures only reset the adapter's footer state, with no toast.
                // mPage stays the same, so a retry requests the same page.
                mAdapter.onFailed();
            }
        });
    }

    /**
     * EventBus calls this by its method name with any posted UserInfo. Matching on take_id keeps a
     * user already in the list from appearing twice.
     */
    public void onEvent(UserInfo userInfo){
        for (UserInfo u : mData) {
            if (u.take_id.equals(userInfo.take_id)) {
                return;
            }
        }
        ll_no_following_hint.setVisibility(View.GONE);
        mData.add(0, userInfo);
        // Re-setting the layout manager and adapter makes the list redraw with the new first row.
        // Scrolling to 0 then brings that row into view.
        recycler_view.setLayoutManager(mLinearLayoutManager);
        recycler_view.setAdapter(mAdapter);

        mLinearLayoutManager.scrollToPosition(0);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before teardown stops EventBus from delivering events to a destroyed
        // activity that touches its views.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
