/*
 * Stand-in for the Weibo SDK's SsoHandler: sign-in with Weibo. A plain stand-in: it asks the
 * stand-in server (POST /sns/sina/authorize) for a signed-in Weibo user instead of opening the
 * Weibo app or its web page.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SsoHandler {

    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    /** Signs in; the listener gets the token bundle (see WeiboAuthListener) or the error. */
    public void authorize(final WeiboAuthListener listener) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("app_key", authInfo.getAppKey());
        fields.put("redirect_uri", authInfo.getRedirectUrl());
        fields.put("scope", authInfo.getScope());
        WeiboServer.post("/sns/sina/authorize", fields, new RequestListener() {
            @Override
            public void onComplete(String response) {
                Bundle values = new Bundle();
                try {
                    JSONObject data = new JSONObject(response);
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        values.putString(key, data.optString(key));
                    }
                } catch (JSONException e) {
                    listener.onWeiboException(new WeiboException(e.getMessage()));
                    return;
                }
                listener.onComplete(values);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                listener.onWeiboException(e);
            }
        });
    }

    /**
     * The SDK's sign-in screen reports back through the calling activity's result; this
     * stand-in opens no screen, so there is nothing to take from the result.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
