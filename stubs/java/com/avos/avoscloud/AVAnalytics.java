/*
 * Stand-in for the LeanCloud SDK's AVAnalytics, the online config part: parameters set in the
 * cloud (GET /1.1/config on the stand-in server) that the app reads by key.
 */
package com.avos.avoscloud;

import android.content.Context;

import org.json.JSONObject;

public class AVAnalytics {

    private static AVOnlineConfigureListener sListener;
    private static JSONObject sParams = new JSONObject();

    /**
     * One listener at a time: each fetch is told to the listener set when it was asked for, so
     * callers that each set their listener and fetch are all told, however the answers interleave.
     */
    public static void setOnlineConfigureListener(AVOnlineConfigureListener listener) {
        sListener = listener;
    }

    /** Fetches the parameters in the background, keeps them, then tells the listener. */
    public static void updateOnlineConfig(Context context) {
        final AVOnlineConfigureListener listener = sListener;
        Cloud.get("/1.1/config", new Cloud.Done() {
            @Override
            public void done(Object data, AVException e) {
                if (e == null && data instanceof JSONObject) {
                    sParams = (JSONObject) data;
                    if (listener != null) listener.onDataReceived(sParams);
                }
            }
        });
    }

    /** The parameter's value from the last fetch, "" when unset. */
    public static String getConfigParams(Context context, String key) {
        return sParams.optString(key, "");
    }
}
