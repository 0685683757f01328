/*
 * Stand-in for the LeanCloud SDK's PushService: channel subscription and delivery of pushes,
 * here the queue the stand-in server keeps per channel (GET /1.1/push/{channel}).
 */
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;

public class PushService {

    /** The broadcast each push arrives as, with its JSON under EXTRA_DATA. */
    static final String ACTION = "com.draviria.push";
    static final String EXTRA_DATA = "com.avos.avoscloud.Data";

    /**
     * Takes the channel's queued pushes off the server in the background and sends each to this
     * app as the ACTION broadcast. defaultActivity is the screen a tapped push would open; the
     * app's own receiver builds its notifications, so it is not used here.
     */
    public static void subscribe(Context context, String channel, Class<? extends Activity> defaultActivity) {
        final Context app = context.getApplicationContext();
        Cloud.get("/1.1/push/" + Uri.encode(channel), new Cloud.Done() {
            @Override
            public void done(Object data, AVException e) {
                if (e != null || !(data instanceof JSONArray)) return;
                JSONArray pushes = (JSONArray) data;
                for (int i = 0; i < pushes.length(); i++) {
                    Intent intent = new Intent(ACTION);
                    intent.setPackage(app.getPackageName());
                    intent.putExtra(EXTRA_DATA, String.valueOf(pushes.opt(i)));
                    app.sendBroadcast(intent);
                }
            }
        });
    }
}
