/*
 * Stand-in for the umeng share SDK's UMSocialService: the WeChat share service. The share goes to
 * the stand-in server (POST /umeng/share), which keeps it; the WeChat app itself is not involved.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

public class UMSocialService {

    public static final int SHARE_OK = 200;
    public static final int SHARE_UNREACHABLE = -1;

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final SocializeEntity entity;
    private BaseShareContent media;

    UMSocialService(String descriptor) {
        entity = new SocializeEntity();
    }

    /** The content that postShare sends next. */
    public void setShareMedia(BaseShareContent media) {
        this.media = media;
    }

    /**
     * Sends the content set by setShareMedia to the platform in the background: text, title,
     * link, and the picture as its URL or as PNG bytes (base64). The listener hears onStart at
     * once and onComplete on the main thread.
     */
    public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        final BaseShareContent content = media;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    FormEncodingBuilder form = new FormEncodingBuilder().add("platform", platform.name());
                    if (content != null) {
                        add(form, "text", content.getShareContent());
                        add(form, "title", content.getTitle());
                        add(form, "target_url", content.getTargetUrl());
                        add(form, "image_url", content.getImageUrl());
                        Bitmap bitmap = content.getImageBitmap();
                        if (bitmap != null) {
                            ByteArrayOutputStream png = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                            form.add("image_bytes", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                        }
                    }
                    Request request = new Request.Builder().url(base() + "/umeng/share").post(form.build()).build();
                    JSONObject body = new JSONObject(CLIENT.newCall(request).execute().body().string());
                    code = 1 == body.optInt("code") ? SHARE_OK : body.optInt("code");
                } catch (Exception e) {
                    code = SHARE_UNREACHABLE;
                }
                final int eCode = code;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(platform, eCode, entity);
                    }
                });
            }
        }).start();
    }

    private static void add(FormEncodingBuilder form, String key, String value) {
        if (value != null) form.add(key, value);
    }

    /** white.server when set, else the share service's own host. */
    private static String base() {
        String server = System.getProperty("white.server");
        if (server == null) return "https://umeng.example";
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }
}
