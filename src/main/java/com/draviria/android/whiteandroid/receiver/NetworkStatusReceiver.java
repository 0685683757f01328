/*
 * Passes connectivity-change broadcasts to a single app-wide listener. registerReceiver registers
 * one shared receiver instance for the connectivity action, and each broadcast makes onReceive ask
 * NetworkStatusUtil for the current state and hand that int to the listener, if one is set.
 * unregisterReceiver also drops the listener, so a caller that registers again must set its
 * listener again.
 */
package com.draviria.android.whiteandroid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.draviria.android.whiteandroid.utils.NetworkStatusUtil;

public class NetworkStatusReceiver extends BroadcastReceiver {

    /**
     * Created once and reused, so unregisterReceiver passes the same object the system registered.
     */
    private static NetworkStatusReceiver mReceiver;
    private static NetworkStatusListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            int status = NetworkStatusUtil.getNetworkState(context);
            if (mListener != null) {
                mListener.onNetworkStatusChange(status);
            }
        }
    }

    public static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        // 添加接收网络连接状态改变的Action
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (mReceiver == null) {
            mReceiver = new NetworkStatusReceiver();
        }
        context.registerReceiver(mReceiver, filter);
    }

    public static void unregisterReceiver(Context context) {
        if (mReceiver != null) {
            // The listener is cleared before unregistering, so no later broadcast reaches the old
            // listener.
            mListener = null;
            context.unregisterReceiver(mReceiver);
        }
    }

    public interface NetworkStatusListener {
        public void onNetworkStatusChange(int status);
    }

    public static void setNetworkStatusListener(NetworkStatusListener listener) {
        mListener = listener;
    }
}
