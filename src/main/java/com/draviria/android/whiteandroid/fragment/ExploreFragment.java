/*
 * Shows a paged picture feed for one topic in a pull-to-refresh list that switches between one
 * column and a two-column grid. A pull-down refresh and the adapter's load-more callback both set
 * mWay and call getExplore. getExplore builds the query from mTopicUrl and the after_time or
 * before_time cursor, and it prepends or appends the parsed pictures to mData, a list shared with
 * the adapter and the detail screen. On each resume, an online config value decides whether the
 * custom-topic switch is shown and which topic URL feeds the list. Follow-status events update
 * mData, and a double tap scrolls back to the top.
 */
package com.draviria.android.whiteandroid.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.draviria.android.whiteandroid.activity.MainActivity;
import com.draviria.android.whiteandroid.adapter.BaseAutoLoadMoreAdapter;
import com.draviria.android.whiteandroid.adapter.WhiteAdapter;
import com.draviria.android.whiteandroid.bean.FollowStatus;
import com.draviria.android.whiteandroid.bean.Picture;
import com.draviria.android.whiteandroid.bean.Topic;
import com.draviria.android.whiteandroid.listener.WhitePullProcessListener;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.draviria.android.whiteandroid.utils.LogUtil;
import com.draviria.android.whiteandroid.widget.RefreshAnimation;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExploreFragment extends BaseFragment<MainActivity> implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	/**
	 * Page name reported to the analytics agent on resume and pause.
	 */
	public static final String TAG = ExploreFragment.class.getSimpleName();
	View mHeadView;
	PullToRefreshLayout ptrl;
	WrapRecyclerView recycler_view;
	private WhiteAdapter mAdapter;
	RefreshAnimation refresh_header;
	RefreshAnimation loadmore_footer;
	/**
	 * Records which kind of request is in flight. getExplore reads it to pick the cursor, the
	 * success path reads it to choose prepend or append, and onFinish reads it to choose how to
	 * end the request.
	 */
	private int mWay;
	public static final int WAY_REFRESH = 1;
	public static final int WAY_LOADMORE = 2;
	/**
	 * This single list is shared with the adapter and handed to the detail screen. It is cleared
	 * and filled in place and never replaced, so the adapter keeps seeing the same list.
	 */
	private ArrayList<Picture> mData = new ArrayList<Picture>();
	/**
	 * Keeps the generic element type so Gson builds Picture objects. A raw ArrayList class would
	 * yield maps instead.
	 */
	private Type mType = new TypeToken<ArrayList<Picture>>() {
	}.getType();

	CheckBox cb_scan;
	private GridLayoutManager mGridLayoutManager;
	private LinearLayoutManager mLinearLayoutManager;
	TextView tv_date;
	TextView tv_theme;
	public static final int DESC_MAX_EMS = 5;
	/**
	 * Edit time of the oldest loaded picture. It is sent as the load-more cursor.
	 */
	private String before_time;
	/**
	 * Edit time of the newest loaded picture, sent as the refresh cursor. Null in both cursors
	 * means nothing is loaded yet.
	 */
	private String after_time;
	/**
	 * Page size sent with each request.
	 */
	private int count = 10;
	private int output_type = 1;
	TextView tv_title;
	TextView tv_double_tap;
	ImageView iv_menu;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_explore, container,
				false);
		initView(v);
		// Paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(mActivity);
		// Runs on every resume, but the listener acts only when the config value has changed.
		getConfigParams();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(mActivity);
		super.onPause();
	}

	final String CUSTOM_TOPIC_CONFIG = "customTopic";
	/**
	 * Last config value acted on. A non-null first value differs from the initial null, so the
	 * first callback after creation applies it.
	 */
	String mCustomTopic;

	private final void getConfigParams() {
		// 开启在线参数功能
		AVAnalytics.setOnlineConfigureListener(new AVOnlineConfigureListener() {
			public void onDataReceived(JSONObject data) {
				String customTopic = AVAnalytics.getConfigParams(mActivity, CUSTOM_TOPIC_CONFIG);
				if (!customTopic.equals(mCustomTopic)) {
					mCustomTopic = customTopic;
					// Hops to the UI thread before touching views.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {											
							// "YES" fetches the custom topic and shows the switch. Any other value
							// hides the switch, returns to the default feed and refreshes it.
							if (mCustomTopic.equals("YES")) {
								getTopic();
								cb_switch_topic.setVisibility(View.VISIBLE);
							} else {
								cb_switch_topic.setVisibility(View.INVISIBLE);
								clearData();
								mTopicUrl = DEFAULT_URL;
								ptrl.autoRefresh();
							}
						}
					});
				}					
			}
		});

		// Starts the fetch whose result reaches the listener set above.
		AVAnalytics.updateOnlineConfig(getActivity());
	}

	final String CUSTOM_TOPIC_KEY = "CustomTopic";
	final String CUSTOM_TOPIC_ID_KEY = "topicIndex";

	/**
	 * Reads the first CustomTopic object and uses its topicIndex as the last path segment of the
	 * topic URL, so a topicIndex of 7 gives a URL ending in 7. An error or no object falls back to
	 * the default URL. Both outcomes clear the list and refresh it.
	 */
	private final void getTopic() {
		AVQuery<AVObject> avQuery = new AVQuery<AVObject>(CUSTOM_TOPIC_KEY);
		avQuery.getFirstInBackground(new GetCallback<AVObject>() {
			@Override
			public void done(AVObject object, AVException e) {
				if (e == null && object != null) {
					int topicId = object.getInt(CUSTOM_TOPIC_ID_KEY);
					mTopicUrl = "https://cards.example/api/topic/"	+ topicId;
					// This change comes from code, so the switch listener ignores it because the
					// button is not pressed, and it does not call getTopic again.
					cb_switch_topic.setChecked(true);
				} else {
					mTopicUrl = DEFAULT_URL;
					cb_switch_topic.setChecked(false);
				}
				// Clearing both cursors makes the next response count as a first page.
				clearData();
				ptrl.autoRefresh();
			}
		});
	}

	CheckBox cb_switch_topic;

	/**
	 * Resets both cursors and empties mData without notifying the adapter. The adapter is notified
	 * after the next non-empty page.
	 */
	private void clearData() {
		before_time = null;
		after_time = null;
		mData.clear();
	}

	private GestureDetectorCompat mDetector;

	private void initView(View v) {
		tv_double_tap = (TextView) v.findViewById(R.id.tv_double_tap);
		iv_menu = (ImageView) v.findViewById(R.id.iv_menu);
		tv_title = (TextView) v.findViewById(R.id.tv_title);
		cb_scan = (CheckBox) v.findViewById(R.id.cb_scan);
		cb_switch_topic = (CheckBox) v.findViewById(R.id.btn_switch_topic);
		
		// Stays hidden until the online config value is "YES".
		cb_switch_topic.setVisibility(View.INVISIBLE);//默认设置为不显示
		cb_switch_topic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// Runs only for a user's press. If the switch is checked, getTopic refreshes
					// the list itself. If it is unchecked, the list goes back to the default feed.
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// 初始化时不会触发
						if (buttonView.isPressed()) {
							clearData();
							if (isChecked) {
								getTopic();
							} else {
								mTopicUrl = DEFAULT_URL;
								ptrl.autoRefresh();
							}
						}
					}
				});

		iv_menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.openMenu();
			}
		});
		tv_title.setText(getString(R.string.explore_title));
		cb_scan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// 切换布局时保持当前位置
				int position = ((PullableRecyclerView)ptrl.getPullableView()).getLastVisiblePosition();
				LogUtil.i("position", position+"");
				
				// The layout manager is swapped and the adapter is set again so the items are laid
				// out in the new mode. The list then scrolls back to the position captured before
				// the swap.
				if (isChecked) {
					// The scan mode is set before the adapter is reattached, so items bind in the
					// new mode.
					mAdapter.setScanMode(WhiteAdapter.SCAN_MODE_GRID);
					recycler_view.setLayoutManager(mGridLayoutManager);
					recycler_view.setAdapter(mAdapter);
					mGridLayoutManager.scrollToPosition(position);
				} else {
					mAdapter.setScanMode(WhiteAdapter.SCAN_MODE_LIST);
					recycler_view.setLayoutManager(mLinearLayoutManager);
					recycler_view.setAdapter(mAdapter);
					mLinearLayoutManager.scrollToPosition(position);
				}
			}
		});
		mDetector = new GestureDetectorCompat(mActivity, this);
		mDetector.setOnDoubleTapListener(this);
		tv_double_tap.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mDetector.onTouchEvent(event);
				// Returning true consumes the whole touch sequence. If ACTION_DOWN were not
				// consumed, the later events that a double tap needs would never arrive.
				return true;
			}
		});
		
		initList(v);

	}

	private final void initList(View v) {
		ptrl = ((PullToRefreshLayout) v.findViewById(R.id.ptrl));
		recycler_view = (WrapRecyclerView) ptrl.getPullableView();
		refresh_header = new RefreshAnimation(mActivity);
		refresh_header.setLineVisible(View.VISIBLE);
		loadmore_footer = new RefreshAnimation(mActivity);
		mHeadView = LayoutInflater.from(mActivity).inflate(
				R.layout.header_explore, null);
		initHeader(mHeadView);
		// The header sits at adapter position 0, ahead of the pictures.
		recycler_view.addHeaderView(mHeadView);

		mGridLayoutManager = new GridLayoutManager(mActivity, 2);
		mLinearLayoutManager = new LinearLayoutManager(mActivity);
		mGridLayoutManager
				.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					// Position 0 is the header and position mData.size() + 1 is the footer after
					// the last picture, so both span the full width. With 10 pictures, positions 0
					// and 11 take two columns and positions 1 to 10 take one column each.
					public int getSpanSize(int position) {
						return (position == 0 || position == mData.size() + 1) ? mGridLayoutManager
								.getSpanCount() : 1;
					}
				});

		ptrl.setCustomRefreshView(refresh_header);
		ptrl.setOnRefreshProcessListener(new WhitePullProcessListener(
				WAY_REFRESH, refresh_header, loadmore_footer));
		ptrl.setOnPullListener(new WhitePullListener());
		// Pull-up is off because load-more comes from the adapter's callback. That is why
		// WhitePullListener.onLoadMore is empty.
		ptrl.setPullUpEnable(false);
		recycler_view.setLayoutManager(mLinearLayoutManager);
		mAdapter = new WhiteAdapter(mActivity, recycler_view, mData,
				WhiteAdapter.TYPE_EXPLORE);
		mAdapter.setOnLoadmoreListener(new BaseAutoLoadMoreAdapter.OnLoadmoreListener() {
			@Override
			public void onLoadmore() {
				mWay = WAY_LOADMORE;
				getExplore();
			}
		});
		mAdapter.setOnItemClickListener(new BaseAutoLoadMoreAdapter.OnItemClickListener() {
					public void onItemClick(View view, int position) {
						Intent intent = new Intent(mActivity, CardDetailActivity.class);
						// The list itself goes through the holder. Only the position and the
						// source go in the intent.
						WhiteApplication.DataHolder.getInstance().setData(mData);
						intent.putExtra("current_position", position);
						intent.putExtra("from", CardDetailActivity.FROM_EXPLORE);
						startActivity(intent);
					}

					public void onItemLongClick(View view, int position) {
					}
				});
		recycler_view.setAdapter(mAdapter);
	}

	private final void initHeader(View v) {
		tv_date = (TextView) v.findViewById(R.id.tv_date);
		tv_theme = (TextView) v.findViewById(R.id.tv_theme);
		tv_theme.setMaxEms(DESC_MAX_EMS);

		mActivity.setFont(tv_date, "fonts/Georgia.ttf");
		mActivity.setFont(tv_theme, "fonts/Apple-LiSung-Light.ttf");

		// Shows the abbreviated month, the day and the year on three lines, in English whatever
		// the device locale.
		DateFormat df = new SimpleDateFormat("MMM\ndd\nyyyy", Locale.ENGLISH);
		String date = df.format(new Date());
		tv_date.setText(date);
	}

	final String DEFAULT_URL = "https://cards.example/api/topic/plaza";
	/**
	 * Base URL of the current feed. The config listener, the topic switch and getTopic change it.
	 */
	String mTopicUrl = DEFAULT_URL;
	
	/**
	 * A refresh sends after_time to ask for pictures newer than the newest one loaded, and a
	 * load-more sends before_time. With both cursors null, neither is sent and the newest page is
	 * fetched.
	 */
	private final void getExplore() {
		StringBuilder sb = new StringBuilder();
		sb.append(mTopicUrl)
				.append("?")
				.append("take_id=")
				.append(WhiteApplication.mUserInfo.take_id)
				.append("&to_take_id=")
				.append(WhiteApplication.mUserInfo.take_id)
				.append("&access_token=")
				.append(WhiteApplication.mUserInfo.auth.access_token)
				.append("&version=")
				.append(WhiteApplication.mVersion)
				.append("&output_type=").append(output_type)
				.append("&count=").append(count);
		if (WAY_REFRESH == mWay) {
			if (after_time != null) {
				sb.append("&after_time=").append(after_time);
			}
		} else {
			if (before_time != null) {
				sb.append("&before_time=").append(
						before_time);
			}
		}
		final String url = sb.toString();
		HttpUtil http = new HttpUtil(mActivity);
		http.get(url, new HttpUtil.HttpCallback() {
			public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
				// Code 1 marks success. Any other code ends the request as failed and shows the
				// server's message.
				if (1 == response.code) {
					JSONObject data = obj.optJSONObject("data");
					JSONArray pictures = data.optJSONArray("pictures");
					JSONObject topicObj = data.optJSONObject("topic");
					Gson gson = new Gson();
					Topic topic = gson.fromJson(topicObj.toString(),
							Topic.class);
					ArrayList<Picture> pics = gson.fromJson(
							pictures.toString(), mType);
					if (pics != null && pics.size() != 0) {
						// The topic's title and description are applied only when the page has
						// pictures.
						tv_title.setText(topic.title);
						tv_theme.setText(topic.desc);
						Picture firstPic = pics.get(0);
						Picture lastPic = pics.get(pics.size() - 1);
						// The first page sets both cursors from its ends. If the page holds edit
						// times t10 down to t1, after_time becomes t10 and before_time becomes t1.
						if (before_time == null && after_time == null) {
							before_time = lastPic.edit_time;
							after_time = firstPic.edit_time;
							mData.addAll(pics);
						} else {
							// A refresh puts newer pictures in front and moves after_time forward.
							// A load-more appends older pictures and moves before_time back.
							if (WAY_REFRESH == mWay) {
								after_time = firstPic.edit_time;
								mData.addAll(0, pics);
							} else {
								before_time = lastPic.edit_time;
								mData.addAll(pics);
							}
						}
						mAdapter.notifyDataChanged();
						// Tells the adapter the new item count.
						mAdapter.resetPosition(mData.size());
						onFinish(PullToRefreshLayout.SUCCEED);
					} else {
						// An empty page ends the pull as a failed request does, then shows no more.
						onFinish(PullToRefreshLayout.FAIL);
						mAdapter.onNoMore();
					}
				} else {
					onFinish(PullToRefreshLayout.FAIL);
					showToast(response.message);
				}
			}

			// A network failure ends the request the same way as a failed response.
			public void onFailure(Request req, IOException e) {
				onFinish(PullToRefreshLayout.FAIL);
			}
		});
	}

	/**
	 * A refresh ends the pull with this result and scrolls both layout managers to the top, since
	 * either one may be attached. A load-more reports only a failure to the adapter.
	 */
	private final void onFinish(int result) {
		if (WAY_REFRESH == mWay) {
			ptrl.refreshFinish(result);
			mGridLayoutManager.scrollToPosition(0);
			mLinearLayoutManager.scrollToPosition(0);
		} else {
			if (PullToRefreshLayout.FAIL == result) {
				mAdapter.onFailed();
			}
		}
	}

	/**
	 * Handles pull-down refresh only. Pull-up is disabled.
	 */
	class WhitePullListener implements PullToRefreshLayout.OnPullListener {
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			mWay = WAY_REFRESH;
			getExplore();
		}

		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		}
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	/**
	 * Scrolls whichever layout manager is attached to the top. It returns false, so the event is
	 * not marked as handled.
	 */
	public boolean onDoubleTap(MotionEvent e) {
		// 双击回到顶部
		mGridLayoutManager.scrollToPosition(0);
		mLinearLayoutManager.scrollToPosition(0);
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * EventBus delivers FollowStatus here through the onEvent method name. The position indexes
	 * mData directly and must be in range. The adapter is not notified here.
	 */
	public void onEvent(FollowStatus followStatus) {
		mData.get(followStatus.position).owner.following = followStatus.status;
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
