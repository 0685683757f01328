/*
 * Stand-in for the Weibo SDK's StatusesAPI: posting a status as the signed-in user, here to the
 * stand-in server (POST /weibo/statuses/update and /weibo/statuses/upload), which keeps it.
 */
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboServer;

import java.util.HashMap;
import java.util.Map;

/**
 * The position (lat, lon) is not sent. An unknown or expired token is refused (code 21332), which
 * reaches the listener's onWeiboException.
 */
public class StatusesAPI {

    private final Oauth2AccessToken accessToken;

    public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** A text status. */
    public void update(String content, String lat, String lon, RequestListener listener) {
        WeiboServer.post("/weibo/statuses/update", fields(content), listener);
    }

    /** A status with a picture. */
    public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
        Map<String, Object> fields = fields(content);
        fields.put("pic", bitmap);
        WeiboServer.post("/weibo/statuses/upload", fields, listener);
    }

    private Map<String, Object> fields(String content) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("access_token", accessToken.getToken());
        fields.put("status", content);
        return fields;
    }
}
