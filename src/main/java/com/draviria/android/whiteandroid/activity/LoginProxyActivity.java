/*
 * Runs one third-party sign-in, chosen by the intent, and reports the outcome as the activity
 * result. onCreate reads the type and action, presets RESULT_CANCELED, then starts either the
 * Weibo SSO flow or a server authorize request. Both paths meet in onSignedIn. A plain sign-in
 * finishes there with RESULT_OK; a bind first posts the platform account to the server, which sets
 * RESULT_OK only on code 1. Every branch, success or failure, ends in finish(), so the caller
 * always gets an answer.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.Intent;
import android.os.Bundle;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.AccessTokenKeeper;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Signs in with the platform given by the "action" extra (1 Sina, 2 WeChat, 3 Facebook). With
 * "type" 2 the platform account is then bound to the signed-in user on the server. The result is
 * RESULT_OK on success and RESULT_CANCELED otherwise. A Sina token is kept with
 * AccessTokenKeeper, where ShareActivity reads it back.
 */
public class LoginProxyActivity extends BaseActivity {

    public static final String TYPE = "type";
    public static final String ACTION = "action";

    public static final int TYPE_BIND = 2;

    public static final int ACTION_SINA = 1;
    public static final int ACTION_WECHAT = 2;
    public static final int ACTION_FACEBOOK = 3;

    private int mType;
    private int mAction;
    private SsoHandler mSsoHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_proxy);

        // Missing extras read as 0. Type 0 is a plain sign-in, and action 0 falls to the default
        // branch, which finishes at once with RESULT_CANCELED.
        mType = getIntent().getIntExtra(TYPE, 0);
        mAction = getIntent().getIntExtra(ACTION, 0);

        // The result stays RESULT_CANCELED unless a step below succeeds.
        setResult(RESULT_CANCELED);
        switch (mAction) {
            case ACTION_SINA:
                AuthInfo authInfo = new AuthInfo(this, "YOUR_SINA_APP_KEY", "http://sns.whalecloud.com/",
                        "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
                // The handler must stay in a field, because the Weibo result comes back through
                // onActivityResult and has to be handed to this same instance for AuthListener to
                // be called.
                mSsoHandler = new SsoHandler(this, authInfo);
                mSsoHandler.authorize(new AuthListener());
                break;
            case ACTION_WECHAT:
                // The kind string does two jobs: it is the path segment of the authorize URL and
                // the "kind" sent when binding. For example, "wechat" posts to
                // .../sns/wechat/authorize and binds with kind "wechat".
                authorize("wechat");
                break;
            case ACTION_FACEBOOK:
                authorize("facebook");
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Weibo sign-in answers through here to AuthListener.
        if (mSsoHandler != null) {
            // mSsoHandler is only set in the Sina branch, so for WeChat and Facebook results are
            // not forwarded.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * WeChat and Facebook sign in through the server's stand-in for their authorization, which
     * answers with uid, access_token, expires_in and nickname.
     */
    private void authorize(final String kind) {
        HttpUtil http = new HttpUtil(this);
        http.post("https://api.social.example/sns/" + kind + "/authorize", null, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                // Only code 1 counts as success. optString gives "" for a missing uid or nickname,
                // and that empty value is passed on unchanged.
                if (1 == response.code) {
                    JSONObject data = obj.optJSONObject("data");
                    onSignedIn(kind, data.optString("uid"), data.optString("nickname"));
                } else {
                    showToast(response.message);
                    finish();
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure closes quietly; the result stays RESULT_CANCELED.
                finish();
            }
        });
    }

    /**
     * A plain sign-in ends here with RESULT_OK; a bind goes on to the server first.
     */
    private void onSignedIn(String kind, String accountId, String username) {
        // Only type 2 binds; any other value, including the default 0, is treated as a plain
        // sign-in.
        if (TYPE_BIND == mType) {
            bind(kind, accountId, username);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void bind(String kind, String accountId, String username) {
        HttpUtil.Parameters parameters = new HttpUtil.Parameters();
        // The bind uses the signed-in user's take_id and token from WhiteApplication, so a bind
        // can only be requested once mUserInfo is set.
        parameters.put("take_id", WhiteApplication.mUserInfo.take_id);
        parameters.put("access_token", WhiteApplication.mUserInfo.auth.access_token);
        parameters.put("kind", kind);
        parameters.put("account_id", accountId);
        parameters.put("username", username);
        HttpUtil http = new HttpUtil(this);
        http.post("https://service.example/app/account/bind", parameters, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    setResult(RESULT_OK);
                } else {
                    showToast(response.message);
                }
                // finish() runs whatever the code is. A refused bind still closes the screen,
                // after the server's message, with the RESULT_CANCELED set in onCreate.
                finish();
            }

            @Override
            public void onFailure(Request request, IOException e) {
                finish();
            }
        });
    }

    private class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            // The token is stored only when its session is valid. It is written before onSignedIn,
            // so it stays kept even if a following bind is refused.
            if (accessToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(mContext, accessToken);
                // Bundle.getString returns null for an absent key, and such a null goes on to
                // onSignedIn and, when binding, into the request parameters.
                onSignedIn("sina", values.getString("uid"), values.getString("nickname"));
            } else {
                showToast(getString(R.string.happen_error));
                finish();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            showToast(getString(R.string.happen_error));
            finish();
        }

        @Override
        public void onCancel() {
            // A user cancel closes without a message, leaving RESULT_CANCELED.
            finish();
        }
    }
}
