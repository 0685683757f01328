package com.draviria.android.whiteandroid.bean;

/**
 * The payload of a push.
 */
public class PushMessage {
    public String title;
    public String alert;
}
