/*
 * Shows one user's picture timeline under a profile header that has a follow switch and a
 * list/grid toggle. The USER_INFO extra supplies the viewed user, and the logged-in user comes
 * from mApplication; requests send both take_ids. A pull-to-refresh fetches newer pictures through
 * getTimeLine, and the adapter's load-more fetches older ones. mWay tells the shared callback
 * which cursor to move and where to insert the page. Follow changes are undone on the switch until
 * the server answers with code 1; the callback then posts a FollowStatus event on EventBus
 * carrying mPosition.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.adapter.BaseAutoLoadMoreAdapter;
import com.draviria.android.whiteandroid.adapter.WhiteAdapter;
import com.draviria.android.whiteandroid.bean.FollowStatus;
import com.draviria.android.whiteandroid.bean.Picture;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.factory.DisplayImageOptionsFactory;
import com.draviria.android.whiteandroid.listener.WhitePullProcessListener;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.draviria.android.whiteandroid.widget.BindHintDialog;
import com.draviria.android.whiteandroid.widget.RefreshAnimation;
import com.draviria.android.whiteandroid.widget.ShareDialog;
import com.draviria.android.whiteandroid.widget.SwitchButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhiteListActivity extends BaseActivity implements View.OnClickListener{

    public static final String TAG = WhiteListActivity.class.getSimpleName();
    /**
     * Intent extra keys. POSITION is read into mPosition. USER_INFO must hold a Serializable
     * UserInfo for the viewed user, because initView reads its username right away.
     */
    public static final String POSITION = "position";
    public static final String USER_INFO = "user_info";

    /**
     * Values for mWay. getTimeLine and onFinish treat any value other than WAY_REFRESH as
     * load-more.
     */
    public static final int WAY_REFRESH = 1;
    public static final int WAY_LOADMORE = 2;

    /**
     * Request code for the card detail screen opened from an item click.
     */
    public static final int REQUEST_CARD_DETAIL = 1;

    ImageView iv_left_btn;
    ImageView iv_right_btn;
    TextView tv_title;

    AlertDialog mDialog;

    /**
     * The same list object is given to the adapter and handed to CardDetailActivity through
     * DataHolder, so it is changed in place and never reassigned.
     */
    ArrayList<Picture> mData = new ArrayList<>();

    RefreshAnimation refresh_header, loadmore_footer;

    PullToRefreshLayout ptrl;
    WrapRecyclerView recycler_view;

    CircleImageView civ_avatar;
    TextView tv_username;
    TextView tv_desc;
    TextView tv_cards;
    CheckBox cb_scan;
    SwitchButton sb_follow;

    WhiteAdapter mAdapter;
    View mHeadView;

    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mLinearLayoutManager;

    private int mPosition;
    private UserInfo mUserInfo;
    /**
     * Gson needs this TypeToken to parse a JSON array into ArrayList<Picture>, because the element
     * type is erased at runtime.
     */
    Type mType = new TypeToken<ArrayList<Picture>>(){}.getType();

    /**
     * Set just before each getTimeLine call and read again in its callback to pick the cursor and
     * the insert position.
     */
    private int mWay;
    /**
     * Paging cursors taken from create_time: before_time comes from the last item of the oldest
     * page, after_time from the first item of the newest page. Both stay null until a page with
     * items arrives.
     */
    private String before_time;
    private String after_time;
    /**
     * Page size, sent as the count parameter.
     */
    private int count = 10;

    private int output_type = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_list);
        // mPosition defaults to 0 when the extra is missing.
        mPosition = getIntent().getIntExtra(POSITION, 0);
        mUserInfo = (UserInfo) getIntent().getSerializableExtra(USER_INFO);
        initView();
    }

    private void initView(){
        iv_left_btn = (ImageView) findViewById(R.id.iv_left_btn);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_right_btn = (ImageView) findViewById(R.id.iv_right_btn);

        iv_left_btn.setImageResource(R.drawable.ic_arrow_back);
        iv_left_btn.setOnClickListener(this);
        iv_right_btn.setImageResource(R.drawable.ic_share);
        iv_right_btn.setOnClickListener(this);

        tv_title.setText(mUserInfo.username);

        // Built once. Confirming runs unfollow; cancelling leaves the switch selected, as
        // onStateChange set it.
        mDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice))
                .setMessage(R.string.un_follow_dialog_msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unfollow();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        initList();
    }

    private final void initList(){
        ptrl = (PullToRefreshLayout) findViewById(R.id.ptrl);
        recycler_view = (WrapRecyclerView) ptrl.getPullableView();
        refresh_header = new RefreshAnimation(this);
        loadmore_footer = new RefreshAnimation(this);
        // The profile header is inflated without a parent and added as the list's first row, which
        // is why the span lookup treats position 0 as the header.
        mHeadView = LayoutInflater.from(this).inflate(R.layout.header_timeline, null);
        initHeader(mHeadView);
        recycler_view.addHeaderView(mHeadView);
        mGridLayoutManager = new GridLayoutManager(this, 2);
        mLinearLayoutManager = new LinearLayoutManager(this);
        // Example with 2 spans and 5 pictures: position 0 (header) and position 6 (footer) span 2,
        // and positions 1 to 5 take one column each. The lookup reads mData.size() on every call,
        // so it follows inserts.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // header and footer take the full row
                return position == 0 || position == (mData.size() + 1) ? mGridLayoutManager.getSpanCount() : 1;
            }
        });
        ptrl.setCustomRefreshView(refresh_header);
        ptrl.setOnRefreshProcessListener(new WhitePullProcessListener(WAY_REFRESH, refresh_header, loadmore_footer));
        ptrl.setOnPullListener(new WhitePullListener());
        // Pull-up is off because older pages come from the adapter's load-more listener, which is
        // why WhitePullListener.onLoadMore stays empty.
        ptrl.setPullUpEnable(false);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new WhiteAdapter(this, recycler_view, mData, WhiteAdapter.TYPE_TIMELINE);
        // Load-more sets mWay before fetching, so the callback appends the page and moves
        // before_time.
        mAdapter.setOnLoadmoreListener(new BaseAutoLoadMoreAdapter.OnLoadmoreListener() {
            @Override
            public void onLoadmore() {
                mWay = WAY_LOADMORE;
                getTimeLine();
            }
        });
        mAdapter.setOnItemClickListener(new BaseAutoLoadMoreAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(WhiteListActivity.this, CardDetailActivity.class);
                // The list travels through the DataHolder singleton rather than the Intent; only
                // positions go as extras.
                WhiteApplication.DataHolder.getInstance().setData(mData);
                intent.putExtra("source_position", mPosition);
                intent.putExtra("current_position", position);
                startActivityForResult(intent, REQUEST_CARD_DETAIL);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        recycler_view.setAdapter(mAdapter);
        ptrl.autoRefresh();
    }

    private final void initHeader(View v){
        civ_avatar = (CircleImageView) v.findViewById(R.id.civ_avatar);
        tv_username = (TextView) v.findViewById(R.id.tv_username);
        tv_desc = (TextView) v.findViewById(R.id.tv_desc);
        tv_cards = (TextView) v.findViewById(R.id.tv_cards);
        cb_scan = (CheckBox) v.findViewById(R.id.cb_scan);
        sb_follow = (SwitchButton) v.findViewById(R.id.sb_follow);

        ImageLoader.getInstance().displayImage(mUserInfo.icon, civ_avatar,
                DisplayImageOptionsFactory.getDisplayImageOptions(R.drawable.ic_default_avatar));
        tv_username.setText(mUserInfo.username);
        tv_desc.setText(mUserInfo.desc);
        tv_cards.setText(String.format(getString(R.string.timeline_cards), mUserInfo.picture_count));
        cb_scan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Grid mode pairs with mGridLayoutManager and its full-row header and footer;
                    // list mode uses mLinearLayoutManager.
                    mAdapter.setScanMode(WhiteAdapter.SCAN_MODE_GRID);
                    recycler_view.setLayoutManager(mGridLayoutManager);
                } else {
                    mAdapter.setScanMode(WhiteAdapter.SCAN_MODE_LIST);
                    recycler_view.setLayoutManager(mLinearLayoutManager);
                }
                recycler_view.setAdapter(mAdapter);
            }
        });
        sb_follow.setOnStateChangeListener(new SwitchButton.OnStateChangeListener() {
            @Override
            public void onStateChange(boolean isSelected) {
                // isSelected is the new state. Turning the switch off is undone at once and only
                // asks for confirmation; the switch goes off in unfollow's callback.
                if(!isSelected){
                    sb_follow.setSelected(true);
                    mDialog.show();
                } else {
                    // Turning the switch on is also undone until the follow request returns code
                    // 1, so a failed follow leaves it off.
                    sb_follow.setSelected(false);

                    // showOnFolow sends the follow for the viewed user's take_id and reports back
                    // through this listener.
                    new BindHintDialog(WhiteListActivity.this).showOnFolow(mUserInfo.take_id, new BindHintDialog.OnFollowListener() {
                        @Override
                        public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                            if (1 == response.code) {
                                sb_follow.setSelected(true);
                                FollowStatus status = new FollowStatus();
                                status.position = mPosition;
                                status.status = true;
                                EventBus.getDefault().post(status);
                            }
                        }

                        @Override
                        public void onFailure(Request request, IOException e) {

                        }
                    });
                }
            }
        });
        // The follow state is fetched at once, so it shows on an empty timeline too.
        getUserInfo(mUserInfo.take_id);
    }

    /**
     * Hides the switch when the viewed user is the logged-in user, so no one is offered a follow
     * of themselves. Otherwise it shows the switch with the server's following flag.
     */
    private void setFollowBtnStatus(boolean follow){
        if(!mApplication.mUserInfo.take_id.equals(mUserInfo.take_id)){
            sb_follow.setVisibility(View.VISIBLE);
            sb_follow.setSelected(follow);
        } else {
            sb_follow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_btn:
                back(v);
                break;
            case R.id.iv_right_btn:
                toShare();
                break;
        }
    }

    private final void toShare(){
        ShareDialog dialog = new ShareDialog(this, ShareDialog.TYPE_NOTICE);
        dialog.setUserInfo(mUserInfo);
        dialog.show();
    }

    /**
     * Builds the timeline URL from both take_ids, the access token, app version, output_type and
     * count, then adds at most one cursor according to mWay. With no cursor yet, the request asks
     * for the first page.
     */
    private final void getTimeLine(){
        StringBuilder sb = new StringBuilder();
        sb.append("https://whiteapp.example/api/status/user_timeline").append("?")
                .append("take_id=").append(mApplication.mUserInfo.take_id)
                .append("&to_take_id=").append(mUserInfo.take_id)
                .append("&access_token=").append(mApplication.mUserInfo.auth.access_token)
                .append("&version=").append(mApplication.mVersion)
                .append("&output_type=").append(output_type)
                .append("&count=").append(count);
        // A refresh asks for items after the newest known time; a load-more asks for items before
        // the oldest.
        if(WAY_REFRESH == mWay){
            if(after_time != null) sb.append("&after_time=").append(after_time);
        } else {
            if(before_time != null) sb.append("&before_time=").append(before_time);
        }
        String url = sb.toString();
        HttpUtil http = new HttpUtil(this);
        http.get(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    JSONObject data = obj.optJSONObject("data");
                    JSONArray pictures = data.optJSONArray("pictures");
                    // An empty array parses to an empty list, which is handled below as no more
                    // data.
                    ArrayList<Picture> pics = new Gson().fromJson(pictures.toString(), mType);
                    if (pics != null && pics.size() != 0) {
                        Picture firstPic = pics.get(0);
                        Picture lastPic = pics.get(pics.size() - 1);
                        // Both cursors null means the first page. For example, create_times T9..T0
                        // set after_time to T9 and before_time to T0, and the list is filled in
                        // that order.
                        if(before_time == null && after_time == null){//第一次
                            before_time = lastPic.create_time;
                            after_time = firstPic.create_time;
                            mData.addAll(pics);
                        } else {
                            // Later refresh pages go to the top and move after_time; load-more
                            // pages go to the bottom and move before_time.
                            if (WAY_REFRESH == mWay) {
                                after_time = firstPic.create_time;
                                mData.addAll(0, pics);
                            } else {
                                before_time = lastPic.create_time;
                                mData.addAll(pics);
                            }
                        }
                        // The follow state is fetched again with each non-empty page.
                        getUserInfo(pics.get(0).owner.take_id);
                        mAdapter.notifyDataChanged();
                        onFinish(PullToRefreshLayout.SUCCEED);
                    } else {
                        onFinish(PullToRefreshLayout.FAIL);
                        mAdapter.onNoMore();
                    }
                } else {
                    // A code other than 1 also ends the request as FAIL and shows the server's
                    // message.
                    onFinish(PullToRefreshLayout.FAIL);
                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                onFinish(PullToRefreshLayout.FAIL);
            }
        });
    }

    /**
     * Looks up the logged-in user's relation to takeId and sets the follow switch from the
     * returned following flag. Only a transport failure shows a toast; a code other than 1 leaves
     * the switch unchanged.
     */
    private void getUserInfo(final String takeId) {
        String url = "https://whiteapp.example/api/user/show"
                + "?take_id=" + mApplication.mUserInfo.take_id
                + "&to_take_id=" + takeId;
        HttpUtil http = new HttpUtil(this);
        http.get(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    JSONObject data = obj.optJSONObject("data");
                    UserInfo user = new Gson().fromJson(data.toString(), UserInfo.class);
                    setFollowBtnStatus(user.following);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                showToast(getString(R.string.happen_error));
            }
        });
    }

    /**
     * result is 0 when a page with items arrived. It is 1 when the page was empty, the code was
     * not 1, or the request failed. A refresh hands result to the pull layout; a load-more that
     * failed is reported to the adapter (a page with items has already refreshed it).
     */
    private final void onFinish(int result) {
        if (WAY_REFRESH == mWay) {
            ptrl.refreshFinish(result);
        } else {
            if (PullToRefreshLayout.FAIL == result) {
                mAdapter.onFailed();
            }
        }
    }

    /**
     * Posts the unfollow for the viewed user. On code 1 the switch goes off and a FollowStatus
     * with status false is posted; in any other case it stays selected.
     */
    private final void unfollow(){
        HttpUtil.Parameters parameters = new HttpUtil.Parameters();
        parameters.put("take_id", mApplication.mUserInfo.take_id);
        parameters.put("to_take_id", mUserInfo.take_id);
        parameters.put("access_token", mApplication.mUserInfo.auth.access_token);
        HttpUtil http = new HttpUtil(this);
        http.post("https://whiteapp.example/api/friendships/destroy", parameters, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                        sb_follow.setSelected(false);
                        FollowStatus status = new FollowStatus();
                        status.position = mPosition;
                        status.status = false;
                        EventBus.getDefault().post(status);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {

            }
        });
    }

    /**
     * Only refresh is handled here. onRefresh sets mWay before getTimeLine, so the callback
     * prepends the page and moves after_time.
     */
    class WhitePullListener implements PullToRefreshLayout.OnPullListener {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            mWay = WAY_REFRESH;
            getTimeLine();
        }

        /**
         * Left empty because pull-up is disabled in initList.
         */
        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        }
    }
}
