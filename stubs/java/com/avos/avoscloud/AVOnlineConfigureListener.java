/*
 * Stand-in for the LeanCloud SDK's AVOnlineConfigureListener: hears each fetch of the online
 * config parameters (AVAnalytics.updateOnlineConfig).
 */
package com.avos.avoscloud;

import org.json.JSONObject;

public interface AVOnlineConfigureListener {

    /** data holds every parameter; called on the main thread. */
    void onDataReceived(JSONObject data);
}
