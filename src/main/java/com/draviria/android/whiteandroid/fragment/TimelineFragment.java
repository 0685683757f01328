/*
 * Shows the signed-in user's own cards in a pull-to-refresh RecyclerView under a profile header,
 * and switches between a one-column list and a two-column grid. Pages come from the user_timeline
 * API using two time cursors: a refresh asks for cards after after_time and prepends them, and a
 * load-more asks for cards before before_time and appends them. A notification strip above the
 * list follows a card upload through the public calls showSendCardStatus and then
 * onSendCardSuccess or onSendCardFail, and it also briefly shows a recommendation hint fetched
 * when the view is built. An online config value decides whether a broadcast bar is queried and
 * shown. EventBus events for status, profile and deletion changes edit mData and rebind the
 * adapter.
 */
package com.draviria.android.whiteandroid.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVOnlineConfigureListener;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.PullableRecyclerView;
import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.activity.CardDetailActivity;
import com.draviria.android.whiteandroid.activity.ChooseTemplateActivity;
import com.draviria.android.whiteandroid.activity.EditProfileActivity;
import com.draviria.android.whiteandroid.activity.MainActivity;
import com.draviria.android.whiteandroid.adapter.BaseAutoLoadMoreAdapter;
import com.draviria.android.whiteandroid.adapter.WhiteAdapter;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.bean.DeleteCardEvent;
import com.draviria.android.whiteandroid.bean.Picture;
import com.draviria.android.whiteandroid.bean.PublicStatus;
import com.draviria.android.whiteandroid.bean.PullMessage;
import com.draviria.android.whiteandroid.bean.UserInfoChangeEvent;
import com.draviria.android.whiteandroid.dao.DatabaseMaster;
import com.draviria.android.whiteandroid.factory.DisplayImageOptionsFactory;
import com.draviria.android.whiteandroid.listener.WhitePullProcessListener;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.draviria.android.whiteandroid.utils.LBitmapUtil;
import com.draviria.android.whiteandroid.utils.LogUtil;
import com.draviria.android.whiteandroid.utils.SharedPreferencesUtil;
import com.draviria.android.whiteandroid.widget.CProgressBar;
import com.draviria.android.whiteandroid.widget.RefreshAnimation;
import com.draviria.android.whiteandroid.widget.ShareDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tag: {@link TimelineFragment#TAG}
 * <p/>
 * Description: 主界面 - 时间线
 * <p/>
 */
public class TimelineFragment extends BaseFragment<MainActivity> implements View.OnClickListener, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {
    /**
     * Also used as the page name in the analytics page start and end calls.
     */
    public static final String TAG = TimelineFragment.class.getSimpleName();
    /**
     * mWay holds one of these two values; getTimeLine uses it to pick which cursor to send, and
     * onFinish uses it to decide whether the pull layout or the adapter gets the result.
     */
    public static final int WAY_REFRESH = 1;
    public static final int WAY_LOADMORE = 2;

    /**
     * Both layout managers live for the life of the view, so switching scan mode reuses them
     * instead of building new ones.
     */
    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Makes the header and footer rows span the whole grid width, while each card takes one of the
     * two columns.
     */
    private WhiteSpanSizeLookup mWhiteSpanSizeLookup;
    WrapRecyclerView recycler_view;
    PullToRefreshLayout ptrl;
    RefreshAnimation refresh_header;
    RefreshAnimation loadmore_footer;
    WhiteAdapter mAdapter;

    /**
     * The same list object is given to WhiteAdapter and to CardDetailActivity through DataHolder,
     * so it is edited in place and the adapter is then notified or set again.
     */
    ArrayList<Picture> mData = new ArrayList<Picture>();
    /**
     * Gson needs this token to turn the "pictures" JSON array into ArrayList<Picture>, because a
     * generic type can't be named as a plain class.
     */
    Type mType = new TypeToken<ArrayList<Picture>>() {
    }.getType();

    // 从header开始算起
    private int mBottomVisiblePositon;
    /**
     * before_time is the create_time of the oldest loaded card and after_time that of the newest;
     * both stay null until the first non-empty page, and a null cursor is left out of the request.
     */
    private String before_time;
    private String after_time;

    private int mWay; // refresh or loadmore
    /**
     * Page size and output_type are sent unchanged with every timeline request.
     */
    private int count = 10;
    private int output_type = 1;

    /**
     * Starts empty, so the first failed upload of a new card never matches it and a draft gets
     * saved.
     */
    private String mImagePath = "";//当前拍摄的文件名（作为不同卡片的唯一标识）
    /**
     * Row id returned by DatabaseMaster.saveDraft for the most recent saved draft.
     */
    private long mDraftId;
    private String mContent;//拍摄的文字
    /**
     * Set from DataHolder when an upload starts, and written to the files dir when it fails.
     */
    private Bitmap mThumbnail;
    /**
     * Time of the latest broadcast query; only broadcasts whose expiredDate is later than this are
     * matched.
     */
    private Date mCurrentTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subscribing here lets the onEvent methods below receive posts; onDestroy unsubscribes.
        EventBus.getDefault().register(this);
        View v = inflater.inflate(R.layout.fragment_timeline, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPageEnd and onPause in onPause, so the analytics agent records how long
        // this page is visible.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(mActivity);

        //  Config Params
        getConfigParams();

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(mActivity);
        super.onPause();
    }

    TextView tv_double_tap;
    ImageView iv_menu;
    TextView tv_title;
    ImageView iv_share;
    ImageView iv_edit_profile;
    FloatingActionButton float_btn;

    TextView tv_hint;

    /**
     * Finds the header bar views and wires their clicks to onClick, then builds the list, which
     * starts the first load, and then the notification strip, which starts the recommendation
     * request.
     */
    private final void initView(View v) {
        tv_double_tap = (TextView) v.findViewById(R.id.tv_double_tap);

        iv_menu = (ImageView) v.findViewById(R.id.iv_menu);
        tv_title = (TextView) v.findViewById(R.id.tv_title);
        iv_share = (ImageView) v.findViewById(R.id.iv_share);
        iv_edit_profile = (ImageView) v.findViewById(R.id.iv_edit_profile);
        float_btn = (FloatingActionButton) v.findViewById(R.id.float_btn);

        tv_hint = (TextView) v.findViewById(R.id.tv_hint);

        iv_menu.setOnClickListener(this);

        tv_title.setText(getResources().getText(R.string.timeline_title));

        iv_share.setOnClickListener(this);

        iv_edit_profile.setOnClickListener(this);

        float_btn.setOnClickListener(this);

        //设置手势检测器
        mDetector = new GestureDetectorCompat(mActivity, this);

        mDetector.setOnDoubleTapListener(this);

        // Every touch goes to the gesture detector, and the method returns true so the view keeps
        // getting the rest of the gesture after ACTION_DOWN; without it the detector would never
        // see the second tap of a double tap.
        tv_double_tap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);
                return true;
            }
        });

        //broadcast notice
        ll_broadcast_bar = (LinearLayout) v.findViewById(R.id.ll_broadcast_bar);
        tv_msg_broadcast = (TextView) v.findViewById(R.id.tv_broadcast_msg);
        // The bar starts hidden and is shown only after the config says YES and the cloud query
        // returns a broadcast.
        hideBroadcast();

        //list部分
        initList(v);

        //notification
        initNotificationBar(v);
    }

    View mHeadView;

    /**
     * Builds the list: the pull layout with its animated header and footer, the profile header
     * row, the two layout managers, and the adapter with its load-more and click callbacks.
     */
    private final void initList(View v) {
        ptrl = (PullToRefreshLayout) v.findViewById(R.id.ptrl);
        // The RecyclerView is the pullable child that the pull layout itself holds, so both refer
        // to the same view.
        recycler_view = (WrapRecyclerView) ptrl.getPullableView();

        // The same two animation views go into WhitePullProcessListener, which can then animate
        // them as the pull goes on.
        refresh_header = new RefreshAnimation(mActivity);
        loadmore_footer = new RefreshAnimation(mActivity);


        mHeadView = LayoutInflater.from(mActivity).inflate(R.layout.header_timeline, null);

        initHeader(mHeadView);

        // After this the adapter shows the header at position 0, which is why positions elsewhere
        // are shifted by one against mData.
        recycler_view.addHeaderView(mHeadView);

        // Two spans: WhiteSpanSizeLookup gives cards 1 span each, so two cards fit in a row.
        mGridLayoutManager = new GridLayoutManager(mActivity, 2);
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        mWhiteSpanSizeLookup = new WhiteSpanSizeLookup();
        mGridLayoutManager.setSpanSizeLookup(mWhiteSpanSizeLookup);

        ptrl.setCustomRefreshView(refresh_header);
        ptrl.setOnRefreshProcessListener(new WhitePullProcessListener(WAY_REFRESH, refresh_header, loadmore_footer));
        ptrl.setOnPullListener(new WhitePullListener());

        // Pull-up is off; load-more comes from the adapter's own OnLoadmoreListener, which is why
        // WhitePullListener.onLoadMore is empty.
        ptrl.setPullUpEnable(false);
        recycler_view.setLayoutManager(mLinearLayoutManager);
        mAdapter = new WhiteAdapter(mActivity, recycler_view, mData, WhiteAdapter.TYPE_TIMELINE);
        // The adapter asks for the next page by itself; setting mWay first makes getTimeLine send
        // before_time and makes onFinish report to the adapter.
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
                Intent intent = new Intent(mActivity, CardDetailActivity.class);
                // put object between activities
                WhiteApplication.DataHolder.getInstance().setData(mData);
                intent.putExtra("current_position", position);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        recycler_view.setAdapter(mAdapter);
        // Starts a refresh as soon as the list is built; with both cursors null, the first
        // successful page sets both of them.
        ptrl.autoRefresh();
    }

    CircleImageView civ_avatar;
    TextView tv_username;
    TextView tv_desc;
    TextView tv_cards;
    CheckBox cb_scan;

    /**
     * Finds the header views, fills them from the current user info, and wires the checkbox that
     * switches between list and grid.
     */
    private final void initHeader(View v) {
        civ_avatar = (CircleImageView) v.findViewById(R.id.civ_avatar);
        tv_username = (TextView) v.findViewById(R.id.tv_username);
        tv_desc = (TextView) v.findViewById(R.id.tv_desc);
        tv_cards = (TextView) v.findViewById(R.id.tv_cards);
        cb_scan = (CheckBox) v.findViewById(R.id.cb_scan);

        // Reads WhiteApplication.mUserInfo, so the user info must already be loaded when the view
        // is created.
        setHeaderInfo();

        cb_scan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Saves the last visible position before the layout manager changes, so the new
                // manager can scroll back to about the same card.
                mBottomVisiblePositon = ((PullableRecyclerView) ptrl
                        .getPullableView()).getLastVisiblePosition();
                LogUtil.i("position", mBottomVisiblePositon + "");
                if (isChecked) {
                    // The adapter is set again so rows are rebound in the new layout.
                    mAdapter.setScanMode(WhiteAdapter.SCAN_MODE_GRID);
                    recycler_view.setLayoutManager(mGridLayoutManager);
                    recycler_view.setAdapter(mAdapter);
                    mGridLayoutManager
                            .scrollToPosition(mBottomVisiblePositon);
                } else {
                    mAdapter.setScanMode(WhiteAdapter.SCAN_MODE_LIST);
                    recycler_view.setLayoutManager(mLinearLayoutManager);
                    recycler_view.setAdapter(mAdapter);
                    mLinearLayoutManager
                            .scrollToPosition(mBottomVisiblePositon);
                }
            }
        });
    }

    /**
     * Fills the header from WhiteApplication.mUserInfo: the avatar loads by URL with
     * ic_default_avatar as its default image, and the card count is formatted into the
     * timeline_cards string.
     */
    private void setHeaderInfo() {
        ImageLoader.getInstance().displayImage(WhiteApplication.mUserInfo.icon, civ_avatar, DisplayImageOptionsFactory.getDisplayImageOptions(R.drawable.ic_default_avatar));
        tv_username.setText(WhiteApplication.mUserInfo.username);
        tv_desc.setText(WhiteApplication.mUserInfo.desc);
        tv_cards.setText(String.format(mActivity.getResources().getString(R.string.timeline_cards), WhiteApplication.mUserInfo.picture_count));
    }

    FrameLayout fl_notification;
    LinearLayout ll_send_card;
    ImageView iv_card_thumbnail;
    CProgressBar cpb_progress;
    RelativeLayout rl_send_fail;
    ImageView iv_send_agian;
    ImageView iv_cancel;
    TextView tv_msg_content;
    LinearLayout ll_recommend_hint;
    /**
     * The last broadcast config value acted on; getConfigParams compares against it so that a
     * repeat of the same value does nothing.
     */
    String mBroadcastConfig;

    /**
     * The first key names the online config entry; the others name the class and fields used by
     * the broadcast cloud query.
     */
    final String BROADCAST_CONFIG = "broadcast";
    final String BROADCAST_RESOURCE_KEY = "BroadcastResource";
    final String BROADCAST_ISONLINE = "isOnline";
    final String BROADCAST_EXPIRED_DATE = "expiredDate";
    final String BROADCAST_UPDATE_TIME = "updatedAt";
    final String BROADCAST_TOPIC_ID = "tid";
    final String BROADCAST_TOPIC_MESSAGE = "message";
    // broadcast bar
    LinearLayout ll_broadcast_bar;
    TextView tv_msg_broadcast;


    /**
     * Finds the upload and hint views inside the shared strip, wires retry and cancel to onClick,
     * and asks the server once for a recommendation message.
     */
    private void initNotificationBar(View v) {
        fl_notification = (FrameLayout) v.findViewById(R.id.fl_notification);
        ll_send_card = (LinearLayout) v.findViewById(R.id.ll_send_card);
        iv_card_thumbnail = (ImageView) v.findViewById(R.id.iv_card_thumbnail);
        cpb_progress = (CProgressBar) v.findViewById(R.id.cpb_progress);
        rl_send_fail = (RelativeLayout) v.findViewById(R.id.rl_send_fail);
        iv_send_agian = (ImageView) v.findViewById(R.id.iv_send_again);
        iv_cancel = (ImageView) v.findViewById(R.id.iv_cancel);
        tv_msg_content = (TextView) v.findViewById(R.id.tv_msg_content);

        iv_send_agian.setOnClickListener(this);
        iv_cancel.setOnClickListener(this);

        ll_recommend_hint = (LinearLayout) v.findViewById(R.id.ll_recommend_hint);

        getPullMessage();
    }

    /**
     * Resets the strip to its in-progress state: the failure row is hidden and the progress bar
     * shown. The bar then animates from 0 to 75 with a duration of 6000 and waits there until
     * onSendCardSuccess takes it to 100.
     */
    public void showSendCardStatus() {
        rl_send_fail.setVisibility(View.GONE);
        fl_notification.setVisibility(View.VISIBLE);
        ll_send_card.setVisibility(View.VISIBLE);
        cpb_progress.setVisibility(View.VISIBLE);

        // The thumbnail is taken only when DataHolder holds a Bitmap; otherwise mThumbnail and the
        // image view keep what they had.
        Object obj = WhiteApplication.DataHolder.getInstance().getData();
        if (obj != null && obj instanceof Bitmap) {
            mThumbnail = (Bitmap) obj;
            iv_card_thumbnail.setImageBitmap(mThumbnail);
        }

        cpb_progress.setProgress(0);
        cpb_progress.animateProgress(75, 6000);
    }

    /**
     * Runs after a successful upload: it removes the card's draft if there was one, raises the
     * local card count by one, then finishes the progress animation and opens the share dialog.
     */
    public void onSendCardSuccess(final CallHandlerParameter parameter) {
        // 删除存在于数据库中的卡片草稿
        if (-1 != parameter.draftId) {
            DatabaseMaster.getCardDao(mActivity).deleteByKey(parameter.draftId);
        }
        WhiteApplication.mUserInfo.picture_count += 1;//客户端记录加1
        tv_cards.setText(String.format(mActivity.getResources().getString(R.string.timeline_cards), WhiteApplication.mUserInfo.picture_count));
        // The listener is set before the final animation so it fires once that animation ends; it
        // clears itself so that the next upload's progress animation doesn't open the share dialog
        // again.
        cpb_progress.setOnAnimationFinishListener(new CProgressBar.OnAnimationFinishListener() {
            @Override
            public void onFinish() {
                fl_notification.setVisibility(View.GONE);
                ll_send_card.setVisibility(View.GONE);
                cpb_progress.setOnAnimationFinishListener(null);
                ShareDialog dialog = new ShareDialog(mActivity, ShareDialog.TYPE_UPLOAD);
                dialog.setCardPath(parameter.imgUrl);
                dialog.setContent(mContent);
                dialog.show();
            }
        });
        // Goes from wherever the bar stands, normally 75, to 100 with a duration of 1000, and then
        // the onFinish listener above runs.
        cpb_progress.animateProgress(100, 1000);
    }

    public void onSendCardFail(final CallHandlerParameter parameter) {
        // The thumbnail is saved again on each failure, even when no new draft row is written.
        String thumbnailPath = LBitmapUtil.saveImageToFilesDir(mActivity, mThumbnail);
        // A draft is written only once per card. A card from drafts (draftId != -1) keeps its own
        // draft; a new card's first failure saves one and sets draftId, so later failures reuse it.
        if (-1 == parameter.draftId && !parameter.imgUrl.equals(mImagePath)) {
            mDraftId = DatabaseMaster.saveDraft(mActivity, WhiteApplication.mUserInfo.take_id, parameter, thumbnailPath);
            // 保存到参数集合里
            mActivity.mParameter.draftId = mDraftId;
            mImagePath = parameter.imgUrl;
        }
        // The failure row, with its retry and cancel buttons, takes the place of the progress bar.
        cpb_progress.setVisibility(View.GONE);
        rl_send_fail.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the recommendation hint: it fades in for 1000, stays for 3000 through the exit
     * animation's start offset, and fades out for 1000, about 5000 in all. When it ends, the
     * server-side message is cleared and the strip hidden. A tap in the meantime opens the
     * recommended card.
     */
    public void showPullMessage(final String picid) {
        fl_notification.setVisibility(View.VISIBLE);
        ll_recommend_hint.setVisibility(View.VISIBLE);

        ll_recommend_hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardDetailByPic(picid);
            }
        });
        //动画
        AlphaAnimation enterAnim = new AlphaAnimation(0, 1);
        enterAnim.setDuration(1000);
        final AlphaAnimation exitAnim = new AlphaAnimation(1, 0);
        exitAnim.setDuration(1000);
        exitAnim.setStartOffset(3000);
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearPullMessage();
                fl_notification.setVisibility(View.GONE);
                ll_recommend_hint.setVisibility(View.GONE);
            }
        });

        enterAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The exit animation starts only when the enter animation ends, so the two run in
                // a row and never overlap.
                fl_notification.startAnimation(exitAnim);
            }
        });

        fl_notification.startAnimation(enterAnim);
    }

    /**
     * 根据卡片图片获取卡片信息
     *
     * @param picid
     */
    private void getCardDetailByPic(String picid) {

        StringBuilder sb = new StringBuilder();
        sb.append("https://app.example/api/status/show")
                .append("?").append("take_id=").append(WhiteApplication.mUserInfo.take_id)
                .append("&access_token=")
                .append(WhiteApplication.mUserInfo.auth.access_token).append(
                "&picid=").append(picid).append("&output_type=").append(1);

        HttpUtil http = new HttpUtil(mActivity);
        http.get(sb.toString(), new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                // A code of 1 marks success for every API call in this class.
                if (1 == response.code) {
                    Picture pic = new Gson().fromJson(obj.optJSONObject("data").toString(), Picture.class);

                    ArrayList<Picture> data = new ArrayList<Picture>(1);
                    data.add(pic);
                    Intent intent = new Intent(mActivity, CardDetailActivity.class);

                    WhiteApplication.DataHolder.getInstance().setData(data);
                    intent.putExtra("current_position", 0);
                    intent.putExtra("from", CardDetailActivity.FROM_MESSAGE);

                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Sends each click to its action by view id; ids not listed here are ignored.
        int id = v.getId();
        switch (id) {
            case R.id.iv_share:
                toShare();
                break;
            case R.id.iv_edit_profile:
                toEditProfile();
                break;
            case R.id.float_btn:
                //判断是否有新的草稿
                if (SharedPreferencesUtil.getHaveNewDraft(mActivity, WhiteApplication.mUserInfo.take_id)) {
                    SharedPreferencesUtil.setHaveNewDraft(mActivity, WhiteApplication.mUserInfo.take_id, false);
                    //展示dialog
                    mActivity.showDraftDialog();
                } else {
                    //跳转
                    WhiteApplication.DataHolder.getInstance().setData(null);

                    Intent intent = new Intent(mActivity, ChooseTemplateActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.iv_cancel:
                // Cancel only hides the strip; a draft saved by onSendCardFail stays in the
                // database.
                fl_notification.setVisibility(View.GONE);
                break;
            case R.id.iv_send_again:
                // The strip goes back to its progress state before the activity sends again, so
                // the success or failure calls find it in the right state.
                showSendCardStatus();
                mActivity.sendCard();
                break;
            case R.id.iv_menu:
                toMenu();
                break;
            default:
                break;
        }
    }

    private final void toMenu() {
        mActivity.openMenu();
    }

    private final void toShare() {
        ShareDialog dialog = new ShareDialog(mActivity, ShareDialog.TYPE_NOTICE);
        dialog.setSinaNickname(mActivity.mApplication.getSinaNickname());
        dialog.setUserInfo(WhiteApplication.mUserInfo);
        dialog.show();
    }

    private final void toEditProfile() {
        Intent intent = new Intent(mActivity, EditProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Starts a refresh without a pull gesture; since mWay is WAY_REFRESH, the result goes to
     * ptrl.refreshFinish.
     */
    public void refreshList() {
        mWay = WAY_REFRESH;
        getTimeLine();
    }

    /**
     * Passes a pull-down refresh to getTimeLine; pull-up is off in initList.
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

    /**
     * Example with 3 cards: position 0 is the header, 1 to 3 are cards, and 4 (mData.size() + 1)
     * is the footer. Positions 0 and 4 get both spans, and each card gets 1.
     */
    class WhiteSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            final int spanCount = mGridLayoutManager.getSpanCount();
            // header和footer
            if (0 == position || mData.size() + 1 == position) {
                return spanCount;
            } else {
                return 1;
            }
        }
    }


    // DoubleTap to Top

    private GestureDetectorCompat mDetector;

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Both managers are scrolled because only one is attached at a time, so the call works in
        // either scan mode; position 0 is the header.
        mGridLayoutManager.scrollToPosition(0);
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
     * Builds the timeline URL with the user's own take_id as both viewer and owner, adds the
     * cursor that mWay selects, and merges the returned page into mData.
     */
    private final void getTimeLine() {
        StringBuilder sb = new StringBuilder();

        sb.append("https://app.example/api/status/user_timeline")
                .append("?").append("take_id=").append(WhiteApplication.mUserInfo.take_id)
                .append("&to_take_id=").append(WhiteApplication.mUserInfo.take_id)
                .append("&access_token=").append(WhiteApplication.mUserInfo.auth.access_token)
                .append("&version=").append(WhiteApplication.mVersion)
                .append("&output_type=").append(output_type)
                .append("&count=").append(count);

        // Example: after a first page whose newest card has create_time T, a refresh adds
        // &after_time=T; a load-more adds &before_time with the oldest card's time instead.
        if (WAY_REFRESH == mWay) {
            if (null != after_time) {
                sb.append("&after_time=").append(after_time);
            }
        } else {
            if (null != before_time) {
                sb.append("&before_time=").append(before_time);
            }
        }

        String url = sb.toString();

        HttpUtil http = new HttpUtil(mActivity);
        http.get(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    JSONArray pictures = obj.optJSONObject("data").optJSONArray("pictures");

                    ArrayList<Picture> pics = new Gson().fromJson(pictures.toString(),
                            mType);
                    // An empty or absent page ends the pull with FAIL and puts the adapter in
                    // its no-more state. Neither cursor moves, so the next request repeats the
                    // same bounds.
                    if (null == pics || 0 == pics.size()) {
                        //没有跟多数据了
                        onFinish(PullToRefreshLayout.FAIL);

                        mAdapter.onNoMore();
                    } else {
                        Picture firstPic = pics.get(0);
                        Picture lastPic = pics.get(pics.size() - 1);

                        // The first non-empty page sets both cursors, whatever mWay is; the code
                        // treats the first item as the newest and the last as the oldest.
                        if (null == before_time && null == after_time) {
                            // 第一次初始化时
                            before_time = lastPic.create_time;
                            after_time = firstPic.create_time;

                            mData.addAll(pics);
                        } else {
                            // 刷新/加载更多时
                            if (WAY_REFRESH == mWay) {
                                after_time = firstPic.create_time;
                                // New cards go in front, so mData stays newest first.
                                mData.addAll(0, pics);

                                // Setting the layout manager and adapter again keeps the current
                                // scan mode and jumps to the top, where the newly
                                // prepended items are.
                                if (WhiteAdapter.SCAN_MODE_LIST == mAdapter.getScanMode()) {
                                    mAdapter.setScanMode(WhiteAdapter.SCAN_MODE_LIST);
                                    recycler_view.setLayoutManager(mLinearLayoutManager);
                                    recycler_view.setAdapter(mAdapter);
                                    mLinearLayoutManager.scrollToPosition(0);
                                } else {
                                    mAdapter.setScanMode(WhiteAdapter.SCAN_MODE_GRID);
                                    recycler_view.setLayoutManager(mGridLayoutManager);
                                    recycler_view.setAdapter(mAdapter);
                                    mGridLayoutManager.scrollToPosition(0);
                                }
                            } else {
                                // Older cards go at the end, and only the lower cursor moves.
                                before_time = lastPic.create_time;
                                mData.addAll(pics);
                            }
                        }
                        // Runs for every non-empty page; onFinish then reports SUCCEED to the pull
                        // layout, or does nothing for a load-more.
                        mAdapter.notifyDataChanged();
                        onFinish(PullToRefreshLayout.SUCCEED);
                    }

                    // Runs after both branches, so the empty-list hint matches mData even when the
                    // page was empty.
                    if (mData.size() == 0) tv_hint.setVisibility(View.VISIBLE);
                    else tv_hint.setVisibility(View.GONE);
                } else {
                    // A code other than 1 ends the pull as failed and shows the server's message.
                    onFinish(PullToRefreshLayout.FAIL);

                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure only ends the pull or load-more as failed; no message is
                // shown.
                onFinish(PullToRefreshLayout.FAIL);
            }
        });
    }

    /**
     * 获取瞎逛消息
     */
    private void getPullMessage() {

        StringBuilder sb = new StringBuilder();
        sb.append("https://app.example/api/event/notification")
                .append("?").append("take_id=").append(WhiteApplication.mUserInfo.take_id)
                .append("&access_token=")
                .append(WhiteApplication.mUserInfo.auth.access_token);

        HttpUtil http = new HttpUtil(mActivity);
        http.get(sb.toString(), new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    PullMessage msg = new Gson().fromJson(obj.optJSONObject("data").toString(),
                            PullMessage.class);
                    if (msg.has_events && null != msg.plaza && !TextUtils.isEmpty(msg.plaza.picid)) {
                        tv_msg_content.setText(R.string.timeline_recommend_hint);
                        showPullMessage(msg.plaza.picid);
                    }
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
    }

    /**
     * 清除瞎逛消息
     */
    private void clearPullMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://app.example/api/event/reset")
                .append("?").append("take_id=").append(WhiteApplication.mUserInfo.take_id)
                .append("&access_token=")
                .append(WhiteApplication.mUserInfo.auth.access_token);

        HttpUtil http = new HttpUtil(mActivity);
        http.get(sb.toString(), new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
            }

            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
    }

    /**
     * result is 0 on success and 1 on failure or an empty page. A refresh hands it to the pull
     * layout. A load-more instead puts the adapter into its failed state for 1; for 0 the adapter
     * was already refreshed.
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
     * status.position is an index into mData; setting the adapter again rebinds every row, so the
     * scroll call then brings the changed card back into view.
     */
    public void onEvent(PublicStatus status) {
        mData.get(status.position).status = status.status;
        recycler_view.setAdapter(mAdapter);
        recycler_view.getLayoutManager().scrollToPosition(status.position + 1);//头部占位
    }

    /**
     * Since every card here is the user's own, each loaded card's owner is replaced with the new
     * user info before the rows are rebound.
     */
    public void onEvent(UserInfoChangeEvent change) {
        setHeaderInfo();

        for (Picture picture : mData) {
            picture.owner = WhiteApplication.mUserInfo;
        }
        recycler_view.setAdapter(mAdapter);
    }

    /**
     * event.position is an index into mData. The count text is read again from
     * mUserInfo.picture_count without changing it here. The empty hint is shown when the last card
     * goes, but it is not hidden here.
     */
    public void onEvent(DeleteCardEvent event) {
        //list
        mData.remove(event.position);
        //page
        tv_cards.setText(String.format(mActivity.getResources().getString(R.string.timeline_cards), WhiteApplication.mUserInfo.picture_count));

        if (mData.size() == 0) tv_hint.setVisibility(View.VISIBLE);
        recycler_view.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        // Unsubscribing here pairs with the subscribe in onCreateView.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Keeps the text of the card being sent; onSendCardSuccess passes it to the share dialog.
     */
    public void setContent(String content) {
        mContent = content;
    }

    /**
     * 获取参数配置，显示广播
     */
    private final void getConfigParams() {
        // A new listener is set on each call; UI changes go through runOnUiThread.
        AVAnalytics.setOnlineConfigureListener(new AVOnlineConfigureListener() {
            @Override
            public void onDataReceived(JSONObject data) {
                //获取配置信息
                String broadcastConfig = AVAnalytics.getConfigParams(mActivity, BROADCAST_CONFIG);

                // mBroadcastConfig starts as null, so the first config received always acts. After that
                // the bar is updated only when the value changes. Only the exact string "YES"
                // shows the bar.
                if (!broadcastConfig.equals(mBroadcastConfig)) {
                    mBroadcastConfig = broadcastConfig;
                    //在UI线程显示广播
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (mBroadcastConfig.equals("YES")) {
                                //执行广播查询
                                getBroadcast();
                            } else {
                                //隐藏广播
                                hideBroadcast();
                            }
                        }
                    });
                }
            }
        });
        // Asks for fresh online config; onDataReceived above runs when it arrives.
        AVAnalytics.updateOnlineConfig(getActivity());
    }

    /**
     * 获取广播
     */
    private final void getBroadcast() {
        // Asks the cloud store for the most recently updated broadcast that is online and not
        // expired, and shows it on the UI thread. On an error or no match, the bar stays as it
        // was.
        mCurrentTime = Calendar.getInstance().getTime();
        AVQuery<AVObject> avQuery = new AVQuery<>(BROADCAST_RESOURCE_KEY);
        // getFirstInBackground below returns only the first row of this descending order, so just
        // one broadcast is shown.
        avQuery.whereEqualTo(BROADCAST_ISONLINE, true).whereGreaterThan(BROADCAST_EXPIRED_DATE, mCurrentTime).addDescendingOrder(BROADCAST_UPDATE_TIME);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(final AVObject avObject, AVException avException) {
                if (avException == null && avObject != null) {
                    final int topicId = avObject.getInt(BROADCAST_TOPIC_ID);
                    final String topicMessage = avObject.getString(BROADCAST_TOPIC_MESSAGE);

                    //在UI线程显示广播
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            showBroadcast(topicId, topicMessage);
                        }
                    });

                }
            }
        });
    }

    private final void hideBroadcast() {
        ll_broadcast_bar.setVisibility(View.GONE);
    }

    /**
     * Shows the bar with the given text. A tap tells the host activity the topic id if it
     * implements OnBroadcastClickListener, always switches to the explore screen, and then hides
     * the bar.
     */
    private final void showBroadcast(final int tid, String msg) {

        ll_broadcast_bar.setVisibility(View.VISIBLE);

        ll_broadcast_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OnBroadcastClickListener) {
                    ((OnBroadcastClickListener) getActivity()).onBroadcastBarClicked(tid);
                }
                mActivity.goToExplore();
                //移除广播条
                hideBroadcast();
            }
        });

        tv_msg_broadcast.setText(msg);
    }

    /**
     * Lets the host activity receive the topic id of a tapped broadcast.
     */
    public interface OnBroadcastClickListener {
        void onBroadcastBarClicked(int tid);
    }

}
