/*
 * Hosts the signed-in user's main screen: a left sliding menu whose radio group swaps six
 * fragments in one container, plus a card-sending flow that uploads an image to Qiniu and then
 * posts the card's data to the server. A menu selection goes through onCheckedChanged to a to*
 * method. That method hides every fragment created so far, then adds the chosen one on first use
 * or shows the kept instance. Five fragments live in the platform fragment manager and the live
 * React fragment in the support manager, so hiding commits two transactions. Card sending shares
 * mParameter, mPicId and mIsQiNiuOK between onNewIntent, sendCard and the upload callback, and
 * reports every outcome to the timeline fragment.
 */
package com.draviria.android.whiteandroid.activity;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOnlineConfigureListener;
import com.avos.avoscloud.PushService;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.bean.PushMessage;
import com.draviria.android.whiteandroid.bean.UserInfoChangeEvent;
import com.draviria.android.whiteandroid.dao.DatabaseMaster;
import com.draviria.android.whiteandroid.factory.DisplayImageOptionsFactory;
import com.draviria.android.whiteandroid.fragment.ExploreFragment;
import com.draviria.android.whiteandroid.fragment.FeedFragment;
import com.draviria.android.whiteandroid.fragment.PresentFragment;
import com.draviria.android.whiteandroid.fragment.SettingFragment;
import com.draviria.android.whiteandroid.fragment.TimelineFragment;
import com.draviria.android.whiteandroid.reactactivity.LiveActivity;
import com.draviria.android.whiteandroid.reactfragment.ReactFragment;
import com.draviria.android.whiteandroid.receiver.MyCustomReceiver;
import com.draviria.android.whiteandroid.utils.CustomTypefaceSpan;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.draviria.android.whiteandroid.utils.ImageUploadUtil;
import com.draviria.android.whiteandroid.utils.LBitmapUtil;
import com.draviria.android.whiteandroid.utils.SharedPreferencesUtil;
import com.draviria.android.whiteandroid.widget.AlertDialog;
import com.draviria.android.whiteandroid.widget.NavigateRadioGroup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 主框架Activity，使用SlidingMenu实现左侧切出效果
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,DefaultHardwareBackBtnHandler,TimelineFragment.OnBroadcastClickListener{

    /**
     * Menu views looked up by initNavigate; they stay null unless a user is signed in, since only
     * then does onCreate call initView.
     */
    NavigateRadioGroup rg_navigate;
    RadioButton rb_timeline, rb_explore, rb_feed, rb_present, rb_setting,rb_live;
    TextView tv_username;
    CircleImageView civ_avatar;

    SlidingMenu mSlidingMenu;
    View mNavigate;

    /**
     * Each fragment is created the first time its entry is chosen and then kept, so null means it
     * was never added; hideFragments relies on this to skip it.
     */
    TimelineFragment mTimeLineFragment;
    ExploreFragment mExploreFragment;
    FeedFragment mFeedFragment;
    PresentFragment mPresnetFragment;
    SettingFragment mSettingFragment;
    ReactFragment mLiveReactFragment;


    /**
     * Component name given to ReactFragment.Builder for the live page.
     */
    private final static String COMPONENT_NAME = "WhiteEventWarmUp";

    Bundle mSavedInstanceState;

    /**
     * Online config key read in getConfigParams; the live entry is shown only when its value
     * equals YES exactly.
     */
    private final String LIVE_CONFIG_KEY = "onAir";
    private final String LIVE_CONFIG_YES = "YES";
    /**
     * Last applied config value; it starts null, so the first value received differs from it and
     * is always applied.
     */
    String onAir;


    /**
     * Values of the ACTION extra read by onNewIntent; ACTION_NO is the default when the extra is
     * absent and matches no case, so such an intent does nothing.
     */
    public final static int ACTION_NO = -1;
    public final static int ACTION_TO_EXPLORE = 1;
    public final static int ACTION_SEND_CARD = 2;
    public final static String ACTION = "action";
    /**
     * Extra key for the serializable CallHandlerParameter that an ACTION_SEND_CARD intent carries.
     */
    public final static String CALL_HANDLER_PARAMETER = "call_hander_parameter";
    public final static String CARD_PATH = "card_path";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public final static int CODE_FOR_WRITE_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        setContentView(R.layout.activity_main);
        // Registered before the sign-in check and unregistered in onDestroy, so the onEvent
        // methods receive PushMessage and UserInfoChangeEvent for the activity's whole life.
        EventBus.getDefault().register(this);
        // With no signed-in user the screen hands over to LaunchActivity and finishes; otherwise
        // it is built, pushes are subscribed under the user's take_id, with LaunchActivity as the
        // activity they open, and the online config (the live entry) is fetched.
        if (mApplication.mUserInfo == null) {
            Intent intent = new Intent(this, LaunchActivity.class);
            startActivity(intent);
            finish();
        }else{
            initView();
            PushService.subscribe(this, mApplication.mUserInfo.take_id, LaunchActivity.class);
            MyCustomReceiver.createChannel(this);
            getConfigParams();
        }
    }

    private void initView() {
        initNavigate();
        // Creates mTimeLineFragment, which onNewIntent and the card-sending callbacks later call
        // into.
        toTimeLine();
        requestPermission();
    }

    private void initNavigate() {
        mSlidingMenu = new SlidingMenu(this);
        // The content slides from the left and can be dragged anywhere on screen. It fades to half
        // as the menu opens, and a behind scroll scale of 0 keeps the menu still while the content
        // moves over it.
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setTouchModeBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeEnabled(true);
        mSlidingMenu.setBehindScrollScale(0.0f);
        mSlidingMenu.setFadeDegree(0.5f);
        // SLIDING_CONTENT wraps the content view, so setContentView in onCreate has to run before
        // this.
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        mSlidingMenu.setMenu(R.layout.sliding_menu);
        mSlidingMenu.setShadowDrawable(R.drawable.sliding_menu_shadow_left);
        mSlidingMenu.setShadowWidth(14);
        View v = mSlidingMenu.getMenu();
        mNavigate = v.findViewById(R.id.navigate);
        rg_navigate = (NavigateRadioGroup) v.findViewById(R.id.rg_navigate);
        rb_timeline = (RadioButton) v.findViewById(R.id.rb_timeline);
        rb_explore = (RadioButton) v.findViewById(R.id.rb_explore);
        rb_feed = (RadioButton) v.findViewById(R.id.rb_feed);
        rb_present = (RadioButton) v.findViewById(R.id.rb_present);
        // The present and live entries start hidden; showLive reveals the live one only when the
        // online config says YES.
        rb_present.setVisibility(View.GONE);
        rb_setting = (RadioButton) v.findViewById(R.id.rb_setting);
        rb_live = (RadioButton) v.findViewById(R.id.rb_live);
        rb_live.setVisibility(View.GONE);
        tv_username = (TextView) v.findViewById(R.id.tv_username);
        civ_avatar = (CircleImageView) v.findViewById(R.id.civ_avatar);
        // The listener is set before check(), so the timeline selection below goes through
        // onCheckedChanged whenever it changes the checked id.
        rg_navigate.setOnCheckedChangeListener(this);
        // A click on the group itself, not on one of its buttons, toggles the menu.
        rg_navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingMenu.toggle();
            }
        });
        rg_navigate.check(R.id.rb_timeline);
        String timeline = getResources().getString(R.string.navigate_timeline);
        String explore = getResources().getString(R.string.navigate_explore);
        String feed = getResources().getString(R.string.navigate_feed);
        String present = getResources().getString(R.string.navigate_present);
        String setting = getResources().getString(R.string.navigate_setting);
        String live = getResources().getString(R.string.navigate_live);

        // Each label gets this font only from its first ASCII letter or digit onward; see regxEN.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/AGaramondPro-Regular.otf");
        setTypeface(rb_timeline, timeline, typeface);
        setTypeface(rb_explore, explore, typeface);
        setTypeface(rb_feed, feed, typeface);
        setTypeface(rb_present, present, typeface);
        setTypeface(rb_setting, setting, typeface);
        setTypeface(rb_live, live, typeface);

        // Reads mUserInfo, which onCreate has already checked is non-null.
        tv_username.setText(mApplication.mUserInfo.username);
        ImageLoader.getInstance().displayImage(mApplication.mUserInfo.icon, civ_avatar, DisplayImageOptionsFactory.getDisplayImageOptionsNoAnim(R.drawable.ic_default_avatar));
    }

    //获取官网静态配置信息
    private void getConfigParams() {
        // Visibility changes only when the onAir value changes. For example, null then YES shows
        // the entry, a second YES does nothing, and a later NO hides it.
        AVAnalytics.setOnlineConfigureListener(new AVOnlineConfigureListener() {
            @Override
            public void onDataReceived(JSONObject data) {
                String configValue = AVAnalytics.getConfigParams(MainActivity.this, LIVE_CONFIG_KEY);
                if (!configValue.equals(onAir)) {
                    onAir = configValue;
                    showLive(onAir.equals(LIVE_CONFIG_YES));
                }
            }
        });
        // Starts the fetch; the listener above must already be set to see the result.
        AVAnalytics.updateOnlineConfig(this);
    }

    private void showLive(boolean showLive) {
        // The change is posted to rb_live so it runs on the UI thread, whichever thread delivers
        // the config.
        final int visible = showLive ? View.VISIBLE : View.GONE;
        rb_live.post(new Runnable() {
            @Override
            public void run() {
                rb_live.setVisibility(visible);
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles intents that reach the running activity; a missing or unknown action falls
        // through the switch with no effect.
        int action = intent.getIntExtra(ACTION,ACTION_NO);
        switch (action){
            case ACTION_TO_EXPLORE:
                goToExplore();
                break;
            case ACTION_SEND_CARD:
                // Switching to the timeline first makes sure mTimeLineFragment exists and is shown
                // before it gets status calls. Resetting mIsQiNiuOK makes sendCard upload this
                // card's image instead of reusing the previous picture id.
                rg_navigate.check(R.id.rb_timeline);
                mParameter = (CallHandlerParameter)intent.getSerializableExtra(CALL_HANDLER_PARAMETER);
                mTimeLineFragment.showSendCardStatus();
                mIsQiNiuOK = false;
                sendCard();
                break;
        }
    }

    /**
     * Shows the current user's draft count in draft_hint. Continue opens the drafts; ignore clears
     * the shared DataHolder data and then opens ChooseTemplateActivity.
     */
    public void showDraftDialog(){
        long count = DatabaseMaster.getDraftCount(mContext,mApplication.mUserInfo.take_id);
        String msg = String.format(getString(R.string.draft_hint),count);
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.notice)
                .setMessage(msg)
                .setPositiveButton(R.string.draft_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext,DraftsActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.draft_ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WhiteApplication.DataHolder.getInstance().setData(null);
                        Intent intent = new Intent(mContext,ChooseTemplateActivity.class);
                        startActivity(intent);
                    }
                })
                .create()
                .show();
    }

    /**
     * Asks for external storage write access only when it is not granted; the answer arrives in
     * onRequestPermissionsResult under CODE_FOR_WRITE_PERMISSION.
     */
    private void requestPermission(){
        int hasWritePermission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(hasWritePermission != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CODE_FOR_WRITE_PERMISSION);
    }

   /**
    * Card being sent; mIsQiNiuOK records whether its image is already uploaded under mPicId.
    */
   public CallHandlerParameter mParameter;
    private boolean mIsQiNiuOK;

     /**
      * Sends a card in two steps: upload the decoded image under a new picture id, then post the
      * card data with that id. If mIsQiNiuOK is already true, only the post runs. So after an
      * upload succeeded but the post failed, calling sendCard again does not upload a second time.
      */
     public void sendCard() {
        if (mIsQiNiuOK){
            commitCardInfoData(mPicId);
        }else {
            final Bitmap bitmap = BitmapFactory.decodeFile(mParameter.imgUrl);
            //上传图片到七牛
            mPicId = ImageUploadUtil.genarateToken(mApplication.mUserInfo.auth.access_token);
            String qiniuName = mPicId + ".jpg";
            ImageUploadUtil.uploadImage(MainActivity.this, "white", LBitmapUtil.toBytes(bitmap), qiniuName, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo responseInfo, JSONObject jsonObject) {
                    // A failed upload leaves mIsQiNiuOK false, so the next sendCard uploads again;
                    // the failure goes to the timeline fragment with the same parameter.
                    if (responseInfo.isOK()) {
                        mIsQiNiuOK = true;
                        commitCardInfoData(mPicId);
                    }else {
                        mIsQiNiuOK = false;
                        mTimeLineFragment.onSendCardFail(mParameter);
                    }
                }
            });
        }
    }

    /**
     * Posts the card fields. The first text area's content is used as the title, so textareas
     * needs at least one entry. to_take_id is sent only when non-empty, and status is 1 or 0
     * depending on the user's public card setting.
     */
    private void commitCardInfoData(String picId) {
        HttpUtil.Parameters params = new HttpUtil.Parameters();
        params.put("take_id", mApplication.mUserInfo.take_id);
        params.put("access_token", mApplication.mUserInfo.auth.access_token);
        params.put("picid", picId);
        params.put("title", mParameter.textareas[0].content);
        params.put("theme_name", mParameter.themeName);
        if (!TextUtils.isEmpty(mParameter.assignToTakeId))
            params.put("to_take_id", mParameter.assignToTakeId);
        params.put("assign_to", mParameter.assignTo);
        params.put("by", mParameter.username);
        params.put("card_date", mParameter.date);
        params.put("status",SharedPreferencesUtil.getPublicCardSetting(mContext,mApplication.mUserInfo.take_id)?"1":"0");
        HttpUtil http = new HttpUtil(this);
        http.post("https://app.example/app/status/upload", params, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                // Only response code 1 counts as success; any other code, or a network failure, is
                // reported as a failed send.
                if (1 == response.code) {
                    // On success the timeline receives the title, the success notice, and a list
                    // reload.
                    mTimeLineFragment.setContent(mParameter.textareas[0].content);
                    mTimeLineFragment.onSendCardSuccess(mParameter);
                    mTimeLineFragment.refreshList();
                }else {
                    mTimeLineFragment.onSendCardFail(mParameter);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                mTimeLineFragment.onSendCardFail(mParameter);
            }
        });
    }
    /**
     * Picture id from the latest upload, reused by sendCard while mIsQiNiuOK is true.
     */
    private String mPicId;

    /**
     * Sets the font span from the first ASCII letter or digit to the end of the label; earlier
     * characters keep the default font. For example, a label of two Chinese characters, a space
     * and an English word gets start 3.
     */
    private void setTypeface(RadioButton rb, String source, Typeface typeface) {
        CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("sans-serif", typeface);
        SpannableString ss = new SpannableString(source);
        int start = regxEN(source);
        int end = source.length();
        // SPAN_INCLUSIVE_EXCLUSIVE makes text inserted at the span's start take the font, and text
        // appended at its end not.
        ss.setSpan(customTypefaceSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        rb.setText(ss);
    }

    /**
     * 正则表达式，获取英文在源字符串中的位置
     *
     * @return 返回英文位置
     */
    private int regxEN(String source) {
        String reg_charset = "[A-Za-z0-9]";
        Pattern p = Pattern.compile(reg_charset);
        Matcher m = p.matcher(source);
        // With no ASCII letter or digit, the length is returned, so the span is empty and the
        // whole label keeps the default font.
        if (m.find()) {
            return m.start();
        } else {
            return source.length();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps each menu button to its to* method; any other id is ignored.
        switch (checkedId) {
            case R.id.rb_timeline:
                toTimeLine();
                break;
            case R.id.rb_explore:
                toExplore();
                break;
            case R.id.rb_feed:
                toFeed();
                break;
            case R.id.rb_live:
                toLive();
                break;
            case R.id.rb_present:
                toPresent();
                break;
            case R.id.rb_setting:
                toSetting();
                break;
        }
    }

    /**
     * Same pattern as every to* method: hide all created fragments, then add this one to
     * R.id.container on first use or show the kept instance. Fragments are hidden rather than
     * removed, so their state survives switching.
     */
    private void toTimeLine() {
        hideFragments();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (mTimeLineFragment == null) {
            mTimeLineFragment = new TimelineFragment();
            transaction.add(R.id.container, mTimeLineFragment);
        } else {
            transaction.show(mTimeLineFragment);
        }
        transaction.commit();
    }

    private void toExplore() {
        hideFragments();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (mExploreFragment == null) {
            mExploreFragment = new ExploreFragment();
            transaction.add(R.id.container, mExploreFragment);
        } else {
            transaction.show(mExploreFragment);
        }
        transaction.commit();
    }

    private void toFeed() {
        hideFragments();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (mFeedFragment == null) {
            mFeedFragment = new FeedFragment();
            transaction.add(R.id.container, mFeedFragment);
        } else {
            transaction.show(mFeedFragment);
        }
        transaction.commit();
    }

    /**
     * Uses the support fragment manager because ReactFragment is a support fragment; the other
     * five go through the platform manager.
     */
    private void toLive() {
        hideFragments();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mLiveReactFragment == null) {
            mLiveReactFragment = new ReactFragment.Builder(COMPONENT_NAME).build();
            transaction.add(R.id.container, mLiveReactFragment);
        } else {
            transaction.show(mLiveReactFragment);
        }
        transaction.commit();
    }

    private void enterLive() {
        startActivity(new Intent(this, LiveActivity.class));
    }

    private void toPresent() {
        hideFragments();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (mPresnetFragment == null) {
            mPresnetFragment = new PresentFragment();
            transaction.add(R.id.container, mPresnetFragment);
        } else {
            transaction.show(mPresnetFragment);
        }
        transaction.commit();
    }

    private void toSetting() {
        hideFragments();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (mSettingFragment == null) {
            mSettingFragment = new SettingFragment();
            transaction.add(R.id.container, mSettingFragment);
        } else {
            transaction.show(mSettingFragment);
        }
        transaction.commit();
    }

    /**
     * Hides every created fragment in two commits, one per fragment manager, before the caller
     * commits its own add or show. Null fields were never added and are skipped.
     */
    private void hideFragments() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (mTimeLineFragment != null) {
            transaction.hide(mTimeLineFragment);
        }
        if (mExploreFragment != null) {
            transaction.hide(mExploreFragment);
        }
        if (mFeedFragment != null) {
            transaction.hide(mFeedFragment);
        }
        if (mPresnetFragment != null) {
            transaction.hide(mPresnetFragment);
        }
        if (mSettingFragment != null) {
            transaction.hide(mSettingFragment);
        }
        transaction.commit();

        android.support.v4.app.FragmentTransaction liveTransaction = getSupportFragmentManager().beginTransaction();
        if (mLiveReactFragment != null) {
            liveTransaction.hide(mLiveReactFragment);
        }
        liveTransaction.commit();
    }

    public void toEditProfile(View v) {
        Intent intent = new Intent(this, EditProfileActivity.class);
        startActivity(intent);
    }

    public void openMenu() {
        mSlidingMenu.toggle();
    }

    /**
     * Checks the explore button instead of calling toExplore, so the switch runs through
     * onCheckedChanged and the menu's selection stays in sync.
     */
    public void goToExplore() {
        rg_navigate.check(R.id.rb_explore);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never returns to an earlier screen: a press with the menu closed opens it, and a
        // press while it is showing finishes the activity. Other keys get default handling.
        boolean handled = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (!mSlidingMenu.isMenuShowing()) {
                openMenu();
            }else {
                this.finish();
            }
            handled = true;
        }else {
            handled = super.onKeyDown(keyCode,event);
        }
        return handled;
    }

    /**
     * Shows the pushed message's alert text as a toast.
     */
    public void onEvent(PushMessage msg) {
        showToast(msg.alert);
    }

    /**
     * Refreshes the menu header from mUserInfo after a profile change.
     */
    public void onEvent(UserInfoChangeEvent event) {
        tv_username.setText(mApplication.mUserInfo.username);
        ImageLoader.getInstance().displayImage(mApplication.mUserInfo.icon, civ_avatar, DisplayImageOptionsFactory.getDisplayImageOptionsNoAnim(R.drawable.ic_default_avatar));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request comes with empty arrays: it is cancelled, and nothing happens.
        if(requestCode==CODE_FOR_WRITE_PERMISSION && grantResults.length > 0){
            if (!permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission Denied
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                            .setMessage(R.string.album_permission_hint)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Called when the React side leaves back unhandled; doing nothing here means such a press has
     * no further effect.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        // no op
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the support manager is asked, so only the live ReactFragment can be found here. It
        // gets the key release first, and default handling runs when it does not consume it.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if(currentFragment instanceof ReactFragment) {
            handled = ((ReactFragment) currentFragment).onKeyUp(keyCode, event);
        }

        return handled || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBroadcastBarClicked(int topicId) {
           // A tap on the timeline's broadcast bar switches to explore through the menu.
           goToExplore();
    }
}
