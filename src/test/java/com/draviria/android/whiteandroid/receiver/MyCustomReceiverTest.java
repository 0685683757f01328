/*
 * Calls MyCustomReceiver.onReceive directly with both intents, then reads the shadowed
 * NotificationManager once, so a single count covers both cases.
 */
package com.draviria.android.whiteandroid.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push broadcast shows a notification only for the push action with a readable payload.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCustomReceiverTest {

    @Test
    public void anotherActionOrAMalformedPayloadShowsNoNotification() {
        Context app = RuntimeEnvironment.getApplication();
        MyCustomReceiver receiver = new MyCustomReceiver();
        // The payload here is well formed; only the action differs from the push action used
        // below.
        receiver.onReceive(app, new Intent("com.draviria.other")
                .putExtra("com.avos.avoscloud.Data", "{\"title\":\"White\",\"alert\":\"Hello\"}"));
        // The push action with JSON cut off after the alert key; the test passes only if onReceive
        // returns without throwing.
        receiver.onReceive(app, new Intent("com.draviria.push")
                .putExtra("com.avos.avoscloud.Data", "{\"title\":\"White\",\"alert\":"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A count of zero means neither intent led to a posted notification.
        assertEquals(0, shadowOf(nm).size());
    }
}
