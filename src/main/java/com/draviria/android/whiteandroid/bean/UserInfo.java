package com.draviria.android.whiteandroid.bean;

import java.io.Serializable;

/**
 * A user as the server sends it (login, user/show, friend and search lists, a card's owner).
 * Serializable because it is passed in Intents and cached by CacheUtil.
 */
public class UserInfo implements Serializable {
    public String take_id;
    public String username;
    public String icon;
    public String desc;
    /**
     * "m" or "f".
     */
    public String gender;
    /**
     * The personal page's path on the share host.
     */
    public String domain;
    public boolean domain_editable;
    public int picture_count;
    /**
     * Whether the signed-in user follows this user.
     */
    public boolean following;
    /**
     * Present on the signed-in user only.
     */
    public Auth auth;

    public static class Auth implements Serializable {
        public String access_token;
    }
}
