/*
 * Sends asynchronous form POSTs and GETs through one OkHttpClient with a seven-second connect
 * timeout, and expects JSON replies. Each URL first passes through route. Results are delivered on
 * the Activity's UI thread. A parsed body goes to onSuccess along with its top-level code and
 * message. A network error or a non-JSON body shows a network-error toast and then goes to
 * onFailure.
 */
package com.draviria.android.whiteandroid.utils;

import android.app.Activity;
import android.widget.Toast;

import com.draviria.android.whiteandroid.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    private OkHttpClient mOkHttpClient;
    /**
     * The activity is used to post callbacks to the UI thread and to show toasts, so it must be
     * usable when a reply arrives.
     */
    private Activity mActivity;

    public HttpUtil(Activity activity) {
        mActivity = activity;
        mOkHttpClient = new OkHttpClient();
        mOkHttpClient.setConnectTimeout(7, TimeUnit.SECONDS);
    }

    public void post(String url, Parameters parameters, final HttpCallback callback) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // With null parameters the request is still a POST, with an empty form body.
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                builder.add(key, parameters.get(key));
            }
        }
        final Request request = new Request.Builder().url(route(url)).post(builder.build()).build();

        // enqueue returns at once. The callbacks run on OkHttp's worker thread, which is why each
        // result is posted to the UI thread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(final Request request, final IOException e) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string
                                .error_network), Toast
                                .LENGTH_SHORT).show();
                        // The toast is shown before the caller's onFailure on every failure path,
                        // including a body that is not JSON.
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject obj;
                try {
                    // The body can be read only once. If it is not JSON, the call fails as a network
                    // failure does.
                    obj = new JSONObject(response.body().string());
                    final ResponseMsg msg = new ResponseMsg();
                    // optInt gives 0 and optString gives "" when a field is absent. onSuccess is
                    // called whatever the code is, so callers must check it themselves.
                    msg.code = obj.optInt("code");
                    msg.message = obj.optString("message");

                    final JSONObject finalObj = obj;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(msg, finalObj);
                        }
                    });
                } catch (JSONException e) {
                    // A parse failure is wrapped and routed through this callback's own onFailure,
                    // so it gets the same toast and UI-thread delivery.
                    onFailure(response.request(), new IOException(e));
                }
            }
        });
    }

    /**
     * Handles replies exactly as post does, but sends no request body.
     */
    public void get(String url, final HttpCallback callback) {
        Request request = new Request.Builder().url(route(url)).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(final Request request, final IOException e) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, mActivity.getResources()
                                .getString(R.string.error_network), Toast
                                .LENGTH_SHORT).show();
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONObject obj;
                try {
                    obj = new JSONObject(response.body().string());
                    final ResponseMsg msg = new ResponseMsg();
                    msg.code = obj.optInt("code");
                    msg.message = obj.optString("message");
                    final JSONObject finalObj = obj;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(msg, finalObj);
                        }
                    });
                } catch (JSONException e) {
                    onFailure(response.request(), new IOException(e));
                }
            }
        });
    }

    /**
     * With the system property white.server set (e.g. http://127.0.0.1:8080), the URL's scheme,
     * host and port are replaced by the server's; path and query are kept. Unset, the URL stays.
     */
    private static String route(String url) {
        HttpUrl server = HttpUrl.parse(System.getProperty("white.server", ""));
        // Only scheme, host and port are taken from the server. For example, an https URL on port
        // 443 becomes http on 8080 with its path and query kept.
        return server == null ? url : HttpUrl.parse(url).newBuilder().scheme(server.scheme())
                .host(server.host()).port(server.port()).build().toString();
    }

    public interface HttpCallback {
        void onFailure(Request request, IOException e);

        void onSuccess(ResponseMsg response, JSONObject obj);
    }

    /**
     * Holds copies of the reply's top-level "code" and "message" fields.
     */
    public static class ResponseMsg {
        public int code;
        public String message;
    }

    /**
     * Parameters is a HashMap, so the order of the form fields follows hash order, not insertion
     * order.
     */
    public static class Parameters extends HashMap<String, String> {

    }
}
