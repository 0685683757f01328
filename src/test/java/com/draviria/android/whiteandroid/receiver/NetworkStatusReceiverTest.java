/*
 * Opens LoginActivity and moves the shadowed ConnectivityManager's active network between none and
 * Wi-Fi, sending a connectivity broadcast after each change and recording what the static listener
 * is given. It then destroys the screen and broadcasts again to show that delivery stops with the
 * screen.
 */
package com.draviria.android.whiteandroid.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.draviria.android.whiteandroid.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A screen's network receiver hands each connectivity change to the listener set.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusReceiverTest {

    @Test
    public void connectivityChangeReachesTheListenerWhileAScreenIsOpen() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The controller is kept so that the same screen can be paused, stopped and destroyed
        // later.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        List<Integer> heard = new ArrayList<>();
        // The listener is set through a static method, so it is not tied to one screen; the list
        // records each value it is handed, in order.
        NetworkStatusReceiver.setNetworkStatusListener(heard::add);

        // With no active network the listener is expected to hear -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        changeConnectivity(app);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        changeConnectivity(app);
        // The order is -1 for no network, then the Wi-Fi type constant, matching the two
        // broadcasts.
        assertEquals(Arrays.asList(-1, ConnectivityManager.TYPE_WIFI), heard);

        // a closed screen no longer listens
        screen.pause().stop().destroy();
        // The listener is set again after destroy, so only a missing receiver, and not anything
        // destroy did to the listener, can keep the list at two entries.
        NetworkStatusReceiver.setNetworkStatusListener(heard::add);
        changeConnectivity(app);
        assertEquals(2, heard.size());
    }

    /**
     * Sends the broadcast and then runs the main looper's pending work, so the receiver has run
     * before the caller asserts.
     */
    private void changeConnectivity(Context app) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
