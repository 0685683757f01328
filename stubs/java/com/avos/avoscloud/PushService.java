/*
 * Stand-in for the LeanCloud SDK's PushService: channel subscription and delivery of pushes,
 * here the queue the stand-in server keeps per channel (GET /1.1/push/{channel}).
 */
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

public class PushService {

    /** The broadcast each push arrives as, with its JSON under EXTRA_DATA. */
    static final String ACTION = "com.draviria.push";
    static final String EXTRA_DATA = "com.avos.avoscloud.Data";
    /** How often a subscribed channel's queue is checked again. */
    static final long POLL_MILLIS = 3000;

    /** The running poll of each channel: a new subscribe to a channel replaces its old poll. */
    private static final Map<String, Object> POLLS = new HashMap<>();

    /**
     * Takes the channel's queued pushes off the server in the background and sends each to this
     * app as the ACTION broadcast, then checks again every POLL_MILLIS while the app runs.
     * defaultActivity is the screen a tapped push would open; the app's own receiver builds its
     * notifications, so it is not used here.
     */
    public static void subscribe(Context context, String channel, Class<? extends Activity> defaultActivity) {
        Object poll = new Object();
        POLLS.put(channel, poll);
        fetch(context.getApplicationContext(), channel, poll);
    }

    private static void fetch(final Context app, final String channel, final Object poll) {
        Cloud.get("/1.1/push/" + Uri.encode(channel), new Cloud.Done() {
            @Override
            public void done(Object data, AVException e) {
                if (e == null && data instanceof JSONArray) {
                    JSONArray pushes = (JSONArray) data;
                    for (int i = 0; i < pushes.length(); i++) {
                        Intent intent = new Intent(ACTION);
                        intent.setPackage(app.getPackageName());
                        intent.putExtra(EXTRA_DATA, String.valueOf(pushes.opt(i)));
                        app.sendBroadcast(intent);
                    }
                }
                // The next check goes out only after this answer, so checks never overlap; a poll
                // that a newer subscribe replaced stops before its next check.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (POLLS.get(channel) == poll) fetch(app, channel, poll);
                    }
                }, POLL_MILLIS);
            }
        });
    }
}
