/*
 * Stand-in for the LeanCloud SDK's AVInstallation: this install of the app, known by an id.
 */
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AVInstallation {

    private static final String PREFS = "avoscloud_installation";
    private static final String KEY_ID = "installationId";
    private static AVInstallation sCurrent;

    private AVInstallation() {
    }

    /** Needs AVOSCloud.initialize first. */
    public static synchronized AVInstallation getCurrentInstallation() {
        if (AVOSCloud.sContext == null) {
            throw new IllegalStateException("AVOSCloud.initialize has not been called");
        }
        if (sCurrent == null) sCurrent = new AVInstallation();
        return sCurrent;
    }

    /** A UUID made on first use and kept in SharedPreferences, so it lasts across starts. */
    public String getInstallationId() {
        SharedPreferences sp = AVOSCloud.sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
