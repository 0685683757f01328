/*
 * Keeps three kinds of local state. The login parameters live in the "login_cache" preferences
 * file, per-take light counts live in "system_setting", and a serialized UserInfo lives in a file
 * in the app's cache directory. getLoginCache always returns all five login keys, with "" for any
 * that were never saved.
 */
package com.draviria.android.whiteandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.draviria.android.whiteandroid.bean.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CacheUtil {
    public static final String LOGIN_CACHE = "login_cache";
    public static final String SYSTEM_SETTING = "system_setting";
    public static final String TAKE_ID = "take_id";
    public static final String ACCESS_TOKEN = "token";
    public static final String DEVICE = "device";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String LANGUAGE = "language";
    public static final String LIGHT_STATUS = "light_status";

    public static void saveLoginCache(Context context, HttpUtil.Parameters parameters) {
        SharedPreferences sp = context.getSharedPreferences(LOGIN_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Parameters.get returns null for a key the map lacks.
        editor.putString(TAKE_ID, parameters.get(TAKE_ID));
        editor.putString(ACCESS_TOKEN, parameters.get(ACCESS_TOKEN));
        editor.putString(DEVICE, parameters.get(DEVICE));
        editor.putString(DEVICE_TOKEN, parameters.get(DEVICE_TOKEN));
        editor.putString(LANGUAGE, parameters.get(LANGUAGE));
        // commit writes synchronously and returns whether the write succeeded; that result is
        // ignored here.
        editor.commit();
    }

    public static HttpUtil.Parameters getLoginCache(Context context) {
        HttpUtil.Parameters parameters = new HttpUtil.Parameters();
        SharedPreferences sp = context.getSharedPreferences(LOGIN_CACHE,
                Context.MODE_PRIVATE);
        // A missing key comes back as "" rather than null, so the returned map always holds all
        // five keys.
        parameters.put(TAKE_ID, sp.getString(TAKE_ID, ""));
        parameters.put(ACCESS_TOKEN, sp.getString(ACCESS_TOKEN, ""));
        parameters.put(DEVICE, sp.getString(DEVICE, ""));
        parameters.put(DEVICE_TOKEN, sp.getString(DEVICE_TOKEN, ""));
        parameters.put(LANGUAGE, sp.getString(LANGUAGE, ""));
        return parameters;
    }

    public static boolean hasLoginCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOGIN_CACHE,
                Context.MODE_PRIVATE);
        // The default is null, so the result is true only once a token has been stored, and false
        // again after clearLoginCache. A stored empty string still counts.
        String accessToken = sp.getString(ACCESS_TOKEN, null);
        return accessToken != null;
    }

    public static void clearLoginCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOGIN_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    public static void saveLightStatus(Context context, String takeId, int count) {
        SharedPreferences sp = context.getSharedPreferences(SYSTEM_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The key joins the constant and takeId with an underscore. For takeId "42" the key is
        // "light_status_42"; getLightStatus returns 0 for a take with no saved value.
        editor.putInt(LIGHT_STATUS + "_" + takeId, count);
        editor.commit();
    }

    public static int getLightStatus(Context context, String takeId) {
        SharedPreferences sp = context.getSharedPreferences(SYSTEM_SETTING,
                Context.MODE_PRIVATE);
        return sp.getInt(LIGHT_STATUS + "_" + takeId, 0);
    }

    public static void saveUserInfo(Context context, UserInfo userInfo) {
        try {
            // The file is named after UserInfo's simple class name, so each save replaces the
            // previous one. A UserInfo that is not Serializable fails with an IOException, which
            // is caught and printed.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context
                    .getCacheDir(),
                    UserInfo.class.getSimpleName())));
            out.writeObject(userInfo);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static UserInfo getUserInfo(Context context) {
        UserInfo userInfo = null;
        try {
            // A missing file, an unreadable stream or a failed cast is caught here, and the method
            // then returns null.
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context
                    .getCacheDir(), UserInfo.class.getSimpleName())));
            userInfo = (UserInfo) in.readObject();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfo;
    }
}
