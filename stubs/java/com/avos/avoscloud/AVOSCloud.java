/*
 * Stand-in for the LeanCloud SDK's AVOSCloud: start-up with the app's id and key.
 */
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {

    static Context sContext;

    /**
     * Keeps the application context, which the installation id is stored under. The stand-in
     * server needs no app id or key.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        sContext = context.getApplicationContext();
    }
}
