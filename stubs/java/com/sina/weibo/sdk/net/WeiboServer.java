/*
 * Stand-in helper for the Weibo SDK: its link to Weibo, here the stand-in server (stubs/server)
 * named by the white.server system property.
 */
package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.sina.weibo.sdk.exception.WeiboException;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class WeiboServer {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Posts the form in the background (a Bitmap value goes as PNG bytes in base64). An answer
     * with code 1 reaches onComplete with its "data" as JSON text; a refusal or a network
     * failure reaches onWeiboException with the message. Both on the main thread.
     */
    public static void post(final String path, final Map<String, Object> fields, final RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = null;
                String error;
                try {
                    FormEncodingBuilder form = new FormEncodingBuilder();
                    for (Map.Entry<String, Object> field : fields.entrySet()) {
                        Object value = field.getValue();
                        if (value instanceof Bitmap) {
                            ByteArrayOutputStream png = new ByteArrayOutputStream();
                            ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, png);
                            value = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
                        }
                        if (value != null) form.add(field.getKey(), value.toString());
                    }
                    Request request = new Request.Builder().url(base() + path).post(form.build()).build();
                    JSONObject body = new JSONObject(CLIENT.newCall(request).execute().body().string());
                    if (1 == body.optInt("code")) {
                        data = String.valueOf(body.opt("data"));
                        error = null;
                    } else {
                        error = body.optInt("code") + " " + body.optString("message");
                    }
                } catch (Exception e) {
                    error = String.valueOf(e.getMessage());
                }
                final String result = data;
                final String failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) listener.onComplete(result);
                        else listener.onWeiboException(new WeiboException(failure));
                    }
                });
            }
        }).start();
    }

    /** white.server when set, else Weibo's own host. */
    private static String base() {
        String server = System.getProperty("white.server");
        if (server == null) return "https://weibo.example";
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }
}
