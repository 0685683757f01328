/*
 * Shows a paged timeline of pictures from followed users in a pull-to-refresh list, with extra
 * pages loaded as the list nears its end. Pull-down refresh and the adapter's load-more callback
 * both set mWay and then call getTimeLine. getTimeLine sends the matching time cursor, merges the
 * page into mData at the front or the end, and moves after_time or before_time. onFinish then ends
 * the pull or reports a load-more failure, again chosen by mWay. mData is the same list the
 * adapter draws and the detail screen receives through the DataHolder. EventBus events trigger
 * refreshes or status edits between registration in onCreateView and unregistration in onDestroy.
 */
package com.draviria.android.whiteandroid.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.activity.CardDetailActivity;
import com.draviria.android.whiteandroid.activity.ChooseTemplateActivity;
import com.draviria.android.whiteandroid.activity.FollowingPeopleActivity;
import com.draviria.android.whiteandroid.activity.MainActivity;
import com.draviria.android.whiteandroid.adapter.BaseAutoLoadMoreAdapter;
import com.draviria.android.whiteandroid.adapter.WhiteAdapter;
import com.draviria.android.whiteandroid.bean.FollowStatus;
import com.draviria.android.whiteandroid.bean.Picture;
import com.draviria.android.whiteandroid.bean.PublicStatus;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.listener.WhitePullProcessListener;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.draviria.android.whiteandroid.utils.SharedPreferencesUtil;
import com.draviria.android.whiteandroid.widget.RefreshAnimation;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedFragment extends BaseFragment<MainActivity> implements
        View.OnClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Also used as the page name passed to MobclickAgent page start and end.
     */
    public static final String TAG = FeedFragment.class.getSimpleName();

    /**
     * mWay holds one of these two values; it picks which cursor getTimeLine sends, which merge
     * branch the response takes and what onFinish does.
     */
    public static final int WAY_REFRESH = 1;
    public static final int WAY_LOADMORE = 2;

    TextView tv_double_tap;
    ImageView iv_left_btn;
    ImageView iv_right_btn;
    TextView tv_title;
    FloatingActionButton float_btn;

    PullToRefreshLayout ptrl;
    WrapRecyclerView recycler_view;
    WhiteAdapter mAdapter;

    RefreshAnimation refresh_header;
    RefreshAnimation loadmore_footer;

    /**
     * This list instance is handed to WhiteAdapter, so it is edited in place and the adapter is
     * notified, never replaced.
     */
    ArrayList<Picture> mData = new ArrayList<>();
    /**
     * The anonymous TypeToken subclass keeps the generic type, so Gson builds an ArrayList of
     * Picture rather than raw maps.
     */
    Type mType = new TypeToken<ArrayList<Picture>>() {
    }.getType();

    LinearLayout ll_no_following_hint;
    TextView tv_to_explore;

    /**
     * Read again inside the HTTP callback, so the response is handled under the value current when
     * it arrives, not the one used to build the request.
     */
    private int mWay;

    /**
     * count is the page size sent with every request; the two cursors stay null until the first
     * non-empty page arrives.
     */
    private int count = 10;
    private int output_type = 1;
    private String before_time;
    private String after_time;

    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mLinearLayoutManager;

    private GestureDetectorCompat mDetector;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feed, container, false);
        initView(v);
        // Registration comes after initView, whose initList already starts an auto refresh.
        EventBus.getDefault().register(this);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(mActivity);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(mActivity);

        // With no pictures there is nothing to filter, and the no-following hint is left as
        // getTimeLine last set it.
        if (this.mData == null || this.mData.size() == 0) {
            return;
        }

        // drop pictures whose owners are no longer followed
        ArrayList<Picture> pictures = new ArrayList<>();
        for (Picture pic : this.mData) {
            if (!pic.owner.following) {
                pictures.add(pic);
            }
        }

        // Matches are gathered first and removed afterwards, because removing inside the for-each
        // over mData would throw ConcurrentModificationException.
        this.mData.removeAll(pictures);

        if (this.mAdapter != null) {
            this.mAdapter.notifyDataSetChanged();
        }

        // The hint appears here only when filtering emptied a list that had items.
        if (this.mData.size() == 0) {
            ll_no_following_hint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Always scrolls the linear manager, the one set on the list in initList.
        mLinearLayoutManager.scrollToPosition(0);
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * A posted UserInfo hides the hint and starts a pull-down refresh, which reaches getTimeLine
     * through WhitePullListener.
     */
    public void onEvent(UserInfo userInfo) {
        ll_no_following_hint.setVisibility(View.GONE);
        ptrl.autoRefresh();
    }

    private void initView(View v) {
        tv_double_tap = (TextView) v.findViewById(R.id.tv_double_tap);

        iv_left_btn = (ImageView) v.findViewById(R.id.iv_left_btn);
        tv_title = (TextView) v.findViewById(R.id.tv_title);
        iv_right_btn = (ImageView) v.findViewById(R.id.iv_right_btn);

        float_btn = (FloatingActionButton) v.findViewById(R.id.float_btn);

        tv_title.setText(this.mActivity.getString(R.string.feed));

        iv_left_btn.setOnClickListener(this);
        iv_right_btn.setOnClickListener(this);
        float_btn.setOnClickListener(this);

        ll_no_following_hint = (LinearLayout) v.findViewById(R.id.ll_no_following_hint);
        tv_to_explore = (TextView) v.findViewById(R.id.tv_to_explore);
        tv_to_explore.setOnClickListener(this);

        mDetector = new GestureDetectorCompat(this.mActivity, this);
        mDetector.setOnDoubleTapListener(this);

        tv_double_tap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true claims the down event too, so the detector sees every event of
                // both taps it needs to report a double tap.
                mDetector.onTouchEvent(event);
                return true;
            }
        });

        initList(v);
    }

    private final void initList(View v) {
        ptrl = (PullToRefreshLayout) v.findViewById(R.id.ptrl);
        recycler_view = (WrapRecyclerView) this.ptrl.getPullableView();

        this.refresh_header = new RefreshAnimation(this.mActivity);
        this.refresh_header.setWholeColor(getResources().getColor(R.color.colorSecond));
        this.loadmore_footer = new RefreshAnimation(this.mActivity);
        this.loadmore_footer.setWholeColor(getResources().getColor(R.color.colorSecond));

        mGridLayoutManager = new GridLayoutManager(this.mActivity, 2);
        mLinearLayoutManager = new LinearLayoutManager(this.mActivity);

        // the first item spans the full row in grid mode
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With two spans, position 0 gets span 2 and fills the row, and every later
                // position takes one of the two columns.
                return position == 0 ? mGridLayoutManager.getSpanCount() : 1;
            }
        });

        this.ptrl.setCustomRefreshView(this.refresh_header);
        // The refresh process listener gets the refresh mode plus the header and footer animations
        // it drives.
        ptrl.setOnRefreshProcessListener(new WhitePullProcessListener(WAY_REFRESH, this.refresh_header, this.loadmore_footer));
        ptrl.setOnPullListener(new WhitePullListener());
        // Pull-up stays off; older pages come from the adapter's load-more callback, which is why
        // WhitePullListener.onLoadMore does nothing.
        ptrl.setPullUpEnable(false);


        recycler_view.setLayoutManager(mLinearLayoutManager);
        this.mAdapter = new WhiteAdapter(this.mActivity, this.recycler_view, mData, WhiteAdapter.TYPE_TIMELINE);

        this.mAdapter.setOnLoadmoreListener(new BaseAutoLoadMoreAdapter.OnLoadmoreListener() {
            @Override
            public void onLoadmore() {
                mWay = WAY_LOADMORE;

                getTimeLine();
            }
        });

        this.mAdapter.setOnItemClickListener(new BaseAutoLoadMoreAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
            }

            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(mActivity, CardDetailActivity.class);
                // The whole list goes through the shared DataHolder and only the clicked index
                // travels in the intent.
                WhiteApplication.DataHolder.getInstance().setData(mData);
                intent.putExtra("current_position", position);
                startActivity(intent);
            }
        });

        this.recycler_view.setAdapter(this.mAdapter);
        // The first refresh runs with both cursors null, so it fetches the newest page with no
        // time bound.
        this.ptrl.autoRefresh();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_to_explore:
                mActivity.goToExplore();
                break;
            case R.id.iv_left_btn:
                this.mActivity.openMenu();
                break;
            case R.id.float_btn:
                // The draft flag is stored per take_id. With no new draft the DataHolder is
                // cleared and the template chooser opens; otherwise the flag is cleared before the
                // dialog, so the dialog shows once per flag set.
                if (!SharedPreferencesUtil.getHaveNewDraft(this.mActivity, WhiteApplication.mUserInfo.take_id)) {
                    WhiteApplication.DataHolder.getInstance().setData(null);
                    startActivity(new Intent(this.mActivity, ChooseTemplateActivity.class));
                } else {
                    SharedPreferencesUtil.setHaveNewDraft(this.mActivity, WhiteApplication.mUserInfo.take_id, false);
                    this.mActivity.showDraftDialog();
                }
                break;
            case R.id.iv_right_btn:
                startActivity(new Intent(this.mActivity, FollowingPeopleActivity.class));
                break;
            default:
                break;
        }
    }


    private final void getTimeLine() {
        StringBuilder sb = new StringBuilder();

        sb.append("https://app.example/api/status/friends_timeline")
                .append("?").append("take_id=").append(WhiteApplication.mUserInfo.take_id)
                .append("&access_token=").append(WhiteApplication.mUserInfo.auth.access_token)
                .append("&version=").append(WhiteApplication.mVersion)
                .append("&output_type=").append(output_type)
                .append("&count=").append(count);

        // Refresh asks for items newer than after_time and load-more for items older than
        // before_time; a null cursor is left out of the query.
        if (WAY_REFRESH == this.mWay) {
            if (after_time != null) {
                sb.append("&after_time=").append(after_time);
            }
        } else {
            if (before_time != null) {
                sb.append("&before_time=").append(before_time);
            }
        }

        String url = sb.toString();

        HttpUtil http = new HttpUtil(this.mActivity);
        http.get(url, new HttpUtil.HttpCallback() {

            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    JSONArray pictures = obj.optJSONObject("data").optJSONArray("pictures");
                    ArrayList<Picture> pics = new Gson()
                            .fromJson(pictures.toString(), mType);

                    // An empty page ends the pull as a failure does, then shows no more.
                    if (pics == null || pics.size() == 0) {
                        onFinish(PullToRefreshLayout.FAIL);
                        mAdapter.onNoMore();
                    } else {
                        // The cursors take the first item's create_time as after_time and the last
                        // item's as before_time.
                        Picture firstPic = pics.get(0);
                        Picture lastPic = pics.get(pics.size() - 1);

                        // Example: a first page t10..t1 sets after_time to t10 and before_time to
                        // t1; a refresh returning t12, t11 prepends them and sets after_time to
                        // t12; a load-more returning t0 appends it and sets before_time to t0.
                        if (before_time == null && after_time == null) {
                            before_time = lastPic.create_time;
                            after_time = firstPic.create_time;

                            mData.addAll(pics);
                        } else if (WAY_REFRESH == mWay) {
                            after_time = firstPic.create_time;
                            mData.addAll(0, pics);
                        } else {
                            before_time = lastPic.create_time;
                            mData.addAll(pics);
                        }

                        // Notification comes before onFinish, so the list already holds the new
                        // items when the pull ends.
                        mAdapter.notifyDataChanged();
                        onFinish(PullToRefreshLayout.SUCCEED);
                    }

                    // Set after every code-1 response, so an empty first page shows the hint and a
                    // later page hides it.
                    if (mData.size() == 0) {
                        ll_no_following_hint.setVisibility(View.VISIBLE);
                    } else {
                        ll_no_following_hint.setVisibility(View.GONE);
                    }
                } else {
                    // Any other code ends the pull as a failure and shows the server's message.
                    onFinish(PullToRefreshLayout.FAIL);
                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // Network failure only ends the pull; no message is shown.
                onFinish(PullToRefreshLayout.FAIL);
            }
        });
    }


    /**
     * 0 means a non-empty page, 1 means an empty page or failure. Refresh passes the value to
     * refreshFinish. Load-more maps 1 to onFailed; for 0 the adapter was already refreshed.
     */
    private final void onFinish(int result) {
        if (WAY_REFRESH == this.mWay) {
            ptrl.refreshFinish(result);
        } else {
            if (PullToRefreshLayout.FAIL == result) {
                mAdapter.onFailed();
            }
        }
    }

    public void onEvent(PublicStatus status) {
        // status.position must be a valid index into mData.
        this.mData.get(status.position).status = status.status;

        // Setting the same adapter again rebinds every visible row, then the list scrolls to the
        // entry after the changed one.
        this.recycler_view.setAdapter(this.mAdapter);
        recycler_view.getLayoutManager().scrollToPosition(status.position + 1);
    }

    public void onEvent(FollowStatus status) {
        // A refresh only fetches items newer than after_time; items of people no longer followed
        // are removed by the filter in onResume.
        this.ptrl.autoRefresh();
    }

    /**
     * Only the pull-down callback is used, and it always runs in refresh mode.
     */
    class WhitePullListener implements PullToRefreshLayout.OnPullListener {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            mWay = WAY_REFRESH;
            getTimeLine();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
