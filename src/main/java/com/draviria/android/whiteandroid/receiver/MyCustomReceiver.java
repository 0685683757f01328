package com.draviria.android.whiteandroid.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.bean.PushMessage;
import com.draviria.android.whiteandroid.utils.LogUtil;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCustomReceiver extends BroadcastReceiver {
    private static final String TAG = MyCustomReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only broadcasts with the action "com.draviria.push" are handled; any other action is
        // ignored.
        if (intent.getAction().equals("com.draviria.push")) {
            try {
                // The push payload arrives as a JSON string under the "com.avos.avoscloud.Data"
                // extra. If that string is malformed, the JSONException below is caught and no
                // notification is shown.
                JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
                PushMessage msg = new Gson().fromJson(json.toString(), PushMessage.class);
                // The notification title and text come from the payload's title and alert fields.
                sendNotification(context, msg.title, msg.alert);
                LogUtil.i("msg", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendNotification(Context context, String title, String msg) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_ALL);
        // Each notification gets a random id in 0..999, so separate pushes usually stack. A push
        // that draws an id already in use replaces that notification.
        notificationManager.notify(new Random().nextInt(1000),
                notifyBuilder.build());
    }

    private int getNotificationIcon() {
        // Lollipop and later use the dedicated notification drawable; older versions show the
        // launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notification_l : R.mipmap.ic_launcher;
    }
}
