/*
 * Stores and reads two boolean user options in the app's private "settings" SharedPreferences
 * file, each with a key constant, a setter and a getter that share that file name and key.
 */
package com.draviria.android.whiteandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsUtil {
    public static final String SETTINGS = "settings";

    public static final String SAVE_TO_GALLERY = "save_to_gallery";
    public static void setSaveToGallery(Context context, boolean status) {
            SharedPreferences sp = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(SAVE_TO_GALLERY, status);
            // commit writes synchronously before returning; its success result is ignored.
            editor.commit();
    }

    public static boolean getSaveToGallerySetting(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // Defaults to true, so saving to the gallery stays on until false is stored.
        return sp.getBoolean(SAVE_TO_GALLERY, true);
    }

    public static final String PUBLIC_CARD = "public_card";
    public static void setPublicCard(Context context, boolean status) {
        SharedPreferences sp = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PUBLIC_CARD, status);
        editor.commit();
    }

    public static boolean getPublicCardSetting(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // Also defaults to true when no value was ever written.
        return sp.getBoolean(PUBLIC_CARD, true);
    }


}
