/*
 * Stand-in helper for the LeanCloud SDK: its link to the LeanCloud cloud, here the stand-in
 * server (stubs/server) named by the white.server system property.
 */
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * GETs a path of the cloud off the main thread and hands the answer's "data" (or an
 * AVException) to the caller on the main thread.
 */
final class Cloud {

    interface Done {
        void done(Object data, AVException e);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private Cloud() {
    }

    /** white.server when set, else the cloud's own host. */
    static String base() {
        String server = System.getProperty("white.server");
        if (server == null) return "https://leancloud.example";
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    static void get(String path, final Done done) {
        Request request = new Request.Builder().url(base() + path).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                post(done, null, new AVException(AVException.CONNECTION_FAILED, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    JSONObject body = new JSONObject(response.body().string());
                    if (1 == body.optInt("code")) {
                        post(done, body.opt("data"), null);
                    } else {
                        post(done, null, new AVException(body.optInt("code"), body.optString("message")));
                    }
                } catch (JSONException e) {
                    post(done, null, new AVException(AVException.CONNECTION_FAILED, e.getMessage()));
                }
            }
        });
    }

    private static void post(final Done done, final Object data, final AVException e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                done.done(data, e);
            }
        });
    }
}
