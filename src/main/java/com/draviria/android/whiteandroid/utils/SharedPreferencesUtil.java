/*
 * Stores per-take boolean settings in the "preferences" file. Each key is a constant followed
 * directly by the takeId. Each getter returns a fixed default until its setter has run: true for
 * saving to the gallery and for the public card, false for a new draft.
 */
package com.draviria.android.whiteandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    public static final String PREFERENCES = "preferences";
    public static final String SAVE_TO_GALLERY = "save_to_gallery";
    public static final String PUBLIC_CARD = "public_card";
    public static final String HAVE_NEW_DRAFT = "have_new_draft";

    public static void setSaveToGallery(Context context, String takeId, boolean status){
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // There is no separator, unlike CacheUtil. For takeId "42" the key is "save_to_gallery42".
        editor.putBoolean(SAVE_TO_GALLERY + takeId, status);
        editor.commit();
    }

    public static boolean getSaveToGallerySetting(Context context, String takeId){
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Returns true for a take whose setting was never saved.
        return sp.getBoolean(SAVE_TO_GALLERY + takeId, true);
    }

    public static void setPublicCard(Context context, String takeId, boolean status){
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PUBLIC_CARD + takeId, status);
        editor.commit();
    }

    public static boolean getPublicCardSetting(Context context, String takeId){
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Also defaults to true when unset.
        return sp.getBoolean(PUBLIC_CARD + takeId, true);
    }

    public static void setHaveNewDraft(Context context, String takeId, boolean status){
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(HAVE_NEW_DRAFT + takeId, status);
        editor.commit();
    }

    public static boolean getHaveNewDraft(Context context, String takeId){
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to false, so a take counts as having a new draft only after
        // setHaveNewDraft(true).
        return sp.getBoolean(HAVE_NEW_DRAFT + takeId, false);
    }
}
