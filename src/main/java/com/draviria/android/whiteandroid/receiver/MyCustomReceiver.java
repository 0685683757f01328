package com.draviria.android.whiteandroid.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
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

import de.greenrobot.event.EventBus;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCustomReceiver extends BroadcastReceiver {
    private static final String TAG = MyCustomReceiver.class.getSimpleName();
    private static final String CHANNEL_ID = "push";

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
                // An open main screen also shows it (MainActivity.onEvent).
                EventBus.getDefault().post(msg);
                LogUtil.i("msg", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendNotification(Context context, String title, String msg) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, createChannel(context))
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_ALL);
        // Each notification gets a random id in 0..999, so separate pushes usually stack. A push
        // that draws an id already in use replaces that notification.
        notificationManager.notify(new Random().nextInt(1000),
                notifyBuilder.build());
    }

    /**
     * Makes the channel pushes show under (from Android 8 a notification needs one; making it again
     * changes nothing) and returns its id. MainActivity makes it at start, so that Android 13 asks
     * then whether the app may notify, as it does for apps that target 32.
     */
    public static String createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return CHANNEL_ID;
    }

    private int getNotificationIcon() {
        // Lollipop and later use the dedicated notification drawable; older versions show the
        // launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notification_l : R.mipmap.ic_launcher;
    }
}
