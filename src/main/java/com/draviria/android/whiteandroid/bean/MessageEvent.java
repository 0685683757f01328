package com.draviria.android.whiteandroid.bean;

/**
 * Event: the presents page's card image was taken; code 1 when it was, 0 when not.
 */
public class MessageEvent {
    public int code;
}
