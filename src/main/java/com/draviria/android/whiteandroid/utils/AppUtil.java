package com.draviria.android.whiteandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppUtil {
    public static final String APP = "app";
    public static final String GUIDE_SHOWN = "guide_shown";

    /**
     * True until the guide has been shown once. The caller opens the guide on true, so the first
     * true answer records the guide as shown.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences sp = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        if (sp.getBoolean(GUIDE_SHOWN, false)) {
            return false;
        }
        sp.edit().putBoolean(GUIDE_SHOWN, true).commit();
        return true;
    }
}
