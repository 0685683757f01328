/*
 * Sends one share request, passed in as intent extras, to the chosen network and then closes
 * itself. init dispatches on the platform code: WeChat chat and moments go through the Umeng
 * controller's postShare, Weibo posts through StatusesAPI once a valid token exists, and Facebook
 * opens a ShareDialog. Weibo can first need an SSO authorization or a login screen, and Facebook
 * reports through its callback manager, so onActivityResult forwards results to whichever of these
 * handlers init created. The progress dialog is shared state: Weibo shows it while posting and the
 * Weibo and Facebook listeners dismiss it before finishing.
 */
package com.draviria.android.whiteandroid.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.utils.LogUtil;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.sina.weibo.sdk.utils.AccessTokenKeeper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareActivity extends BaseActivity {
    public static final String TAG = ShareActivity.class.getSimpleName();
    /**
     * Platform codes read from the PLATFORM extra; any other value reaches the empty default in
     * init, so nothing is shared.
     */
    public static final int PLATFORM_WEI_XIN = 1;
    public static final int PLATFORM_CIRCLE = 2;
    public static final int PLATFORM_SINA = 3;
    public static final int PLATFORM_FACEBOOK = 4;

    /**
     * Request code for LoginProxyActivity, matched in onActivityResult; it only shares its value
     * with PLATFORM_SINA and is compared against request codes, not platforms.
     */
    public static final int REQUEST_SINA_LOGIN = 3;

    /**
     * Extra keys callers put on the launching intent; the string extras may be absent and then
     * read as null.
     */
    public static final String PLATFORM = "platform";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String CARD_PATH = "card_path";
    public static final String TARGET_URL = "target_url";
    public static final String ICON_URL = "icon_url";
    public static final String SHARE_CONTENT = "share_content";

    private UMSocialService mController;
    private int mPlatform;
    private String mTitle;
    private String mContent;
    private String mCardPath;
    private String mTargetURL;
    private String mIconURL;

    /**
     * Counts onResume calls so the activity can tell when the user has returned from another
     * screen.
     */
    private int mResumeCount;
    private AuthInfo mAuthInfo;
    private SsoHandler mSsoHandler;
    private ProgressDialog mProgressDialog;
    CallbackManager mCallbackManager;
    ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once and reused by the Weibo and Facebook paths; cancelling it with back finishes
        // the activity.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(getString(R.string.share_ing));
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        mController = UMServiceFactory.getUMSocialService("com.umeng.share");

        // A missing platform extra defaults to WeChat chat. A null card path selects the text or
        // link form of each share, and a non-null one the image form.
        mPlatform = getIntent().getIntExtra(PLATFORM, PLATFORM_WEI_XIN);
        mTitle = getIntent().getStringExtra(TITLE);
        mContent = getIntent().getStringExtra(CONTENT);
        mCardPath = getIntent().getStringExtra(CARD_PATH);
        mTargetURL = getIntent().getStringExtra(TARGET_URL);
        mIconURL = getIntent().getStringExtra(ICON_URL);
        // The share starts directly from onCreate, so each creation of this activity starts a new
        // share attempt.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The second resume means the user has come back from the share screen
        mResumeCount++;
        // The first resume follows onCreate; the second comes after the share, authorization or
        // login screen closes. For example, onCreate then onResume gives 1, WeChat opens and
        // pauses this activity, and coming back gives 2 and finishes, even if no callback has
        // fired yet.
        if (2 == mResumeCount) {
            finish();
        }
    }

    private void init() {
        SHARE_MEDIA platform;

        switch (mPlatform) {
            case PLATFORM_WEI_XIN:
                platform = SHARE_MEDIA.WEIXIN;
                WeiXinShareContent wxMedia = new WeiXinShareContent();
                // WeChat chat only attaches the card image; title, content and target URL are not
                // set on this path.
                if (null != mCardPath) {
                    wxMedia.setShareImage(new UMImage(this, BitmapFactory.decodeFile(mCardPath)));
                }
                mController.setShareMedia(wxMedia);
                postShare(platform);
                break;
            case PLATFORM_CIRCLE:
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                CircleShareContent circleMedia = new CircleShareContent();
                // Without a card, moments get a link share built from title, content, the icon URL
                // as image and the target URL; with a card, only the decoded image is sent.
                if (null == mCardPath) {
                    circleMedia.setShareContent(mContent);
                    circleMedia.setTitle(mTitle);
                    circleMedia.setShareImage(new UMImage(this, mIconURL));
                    circleMedia.setTargetUrl(mTargetURL);
                } else {
                    circleMedia.setShareImage(new UMImage(this, BitmapFactory.decodeFile(mCardPath)));
                }

                mController.setShareMedia(circleMedia);
                postShare(platform);
                break;
            case PLATFORM_SINA:
                // A stored, still valid token shares at once. Otherwise SSO authorization starts
                // and its result comes back through onActivityResult to AuthListener.
                Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mContext);
                if (accessToken.isSessionValid()) {
                    shareToSina(accessToken);
                } else {
                    mAuthInfo = new AuthInfo(this, "YOUR_SINA_APP_KEY", "http://sns.whalecloud.com/",
                            "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
                    // Kept in a field so onActivityResult can hand the SSO result back to it.
                    mSsoHandler = new SsoHandler(this, mAuthInfo);
                    mSsoHandler.authorize(new AuthListener());
                }
                break;
            case PLATFORM_FACEBOOK:
                shareToFacebook();
                break;
            default:
        }
    }

    private void postShare(SHARE_MEDIA platform) {
        mController.postShare(mContext, platform, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(SHARE_MEDIA media, int eCode, SocializeEntity socializeEntity) {
                if (eCode == -101) {
                    getString(R.string.share_no_auth);
                }

                // The activity finishes after Umeng reports completion, whatever eCode it carries.
                finish();
            }
        });
    }


    /**
     * The dialog is shown before the request and dismissed by SinaRequestListener. Without a card,
     * the text is the content joined directly to the target URL with no separator, so "Look " plus
     * the URL posts "Look " followed by the URL. With a card, the image is uploaded with the
     * content alone. The "0.0" strings are the coordinate arguments.
     */
    private void shareToSina(Oauth2AccessToken accessToken) {
        StatusesAPI api = new StatusesAPI(mContext, "YOUR_SINA_APP_KEY", accessToken);
        mProgressDialog.show();
        if (null == mCardPath) {
            api.update(mContent + mTargetURL, "0.0", "0.0", new SinaRequestListener());
        } else {
            api.upload(mContent, BitmapFactory.decodeFile(mCardPath), "0.0", "0.0", new SinaRequestListener());
        }
    }


    private void shareToFacebook() {
        // Created before the dialog registers its callback and kept in a field so onActivityResult
        // can forward Facebook's result.
        mCallbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(
                mCallbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        mProgressDialog.dismiss();
                        // Success finishes only when a post id is returned. Otherwise the activity
                        // stays open until the second onResume closes it.
                        if (null != result.getPostId()) {
                            finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                        mProgressDialog.dismiss();
                        showToast(getString(R.string.share_cancel));
                        finish();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        mProgressDialog.dismiss();
                        LogUtil.e(TAG, error.getMessage());
                        showToast(getString(R.string.share_fail));
                        finish();
                    }
                });



        //Simple share with facebook
        if(null == mCardPath){
            // If the dialog cannot show link content, nothing opens here and no finish is called.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(mContent)
                        .setContentUrl(Uri.parse(mTargetURL))
                        .build();

                shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);

            }
        }else {
            //Share with photo
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(BitmapFactory.decodeFile(mCardPath))
                    .build();
            // The photo share carries only the card bitmap, without content or URL.
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both handlers are null-checked because only the path init chose creates them; each is
        // given every result and matches its own requests.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        // A successful return from LoginProxyActivity rereads the stored token and shares if it is
        // valid. An invalid token or a cancelled login does not share, leaving the resume counter
        // to close the activity.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_SINA_LOGIN:
                    Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mContext);
                    if (accessToken.isSessionValid()) {
                        shareToSina(accessToken);
                    }
                    break;
                default:
            }
        }


    }

    /**
     * Handles both update and upload replies: either outcome dismisses the dialog, shows a toast
     * and finishes.
     */
    class SinaRequestListener implements RequestListener {

        @Override
        public void onComplete(String response) {
            mProgressDialog.dismiss();
            showToast(getString(R.string.share_success));
            finish();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            mProgressDialog.dismiss();
            LogUtil.e(TAG, e.getMessage());
            showToast(getString(R.string.share_fail));
            finish();
        }
    }

    /**
     * Receives the SSO result started in init.
     */
    private class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            // A valid token is stored so later Weibo shares skip authorization. An invalid one
            // brings up a dialog offering the login screen, and its cancel button only closes the
            // dialog.
            if (accessToken.isSessionValid()) {
                // 保存 Token
                AccessTokenKeeper.writeAccessToken(mContext, accessToken);
                shareToSina(accessToken);
            } else {
                new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.notice))
                        .setMessage(R.string.sina_auth_again)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(mContext, LoginProxyActivity.class);
                                intent.putExtra(LoginProxyActivity.ACTION, LoginProxyActivity.ACTION_SINA);
                                startActivityForResult(intent, REQUEST_SINA_LOGIN);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // An authorization error shows a toast and finishes, while onCancel below finishes
            // without a message.
            showToast(getString(R.string.happen_error));
            finish();
        }

        @Override
        public void onCancel() {
            finish();
        }
    }
}
