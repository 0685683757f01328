/*
 * Declares the extra keys and platform codes for a share screen targeting WeChat friends, WeChat
 * moments, Sina Weibo and Facebook. Its fields hold the share data, the Weibo sign-in handler, the
 * Facebook callback manager and share dialog, and a progress dialog.
 */
package com.draviria.android.whiteandroid.activity;

import android.app.ProgressDialog;

import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/**
 * 支持分享到微信、新浪、Facebook的页面
 */
public class NewShareActivity extends BaseActivity {

    public static final String TAG = NewShareActivity.class.getSimpleName();
    /**
     * Values for the PLATFORM extra.
     */
    public static final int PLATFORM_WEI_XIN = 1;// 微信朋友
    public static final int PLATFORM_CIRCLE = 2;// 微信朋友圈
    public static final int PLATFORM_SINA = 3;// 新浪微博
    public static final int PLATFORM_FACEBOOK = 4;
    /**
     * Request code for the Sina login; it has the same value, 3, as PLATFORM_SINA.
     */
    public static final int REQUEST_SINA_LOGIN = 3;
    /**
     * Extra keys matching the mTitle, mContent, mCardPath, mIconURL, mPlatform and mTargetURL
     * fields.
     */
    public static final String TITLE = "title";
    public static final String SHARE_CONTENT = "share_content";
    public static final String CONTENT = "content";
    public static final String CARD_PATH = "card_path";
    public static final String ICON_URL = "icon_url";
    public static final String PLATFORM = "platform";
    public static final String TARGET_URL = "target_url";
    private SsoHandler mSsoHandler;
    private AuthInfo mAuthInfo;
    CallbackManager mCallbackManager;
    private String mTitle;
    private String mContent;
    private String mCardPath;
    private String mIconURL;
    private int mPlatform;
    private String mTargetURL;
    ShareDialog shareDialog;
    private ProgressDialog mProgressDialog;
    private int mResumeCount;

    private void init() {


    }
}
