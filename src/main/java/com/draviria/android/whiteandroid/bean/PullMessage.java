package com.draviria.android.whiteandroid.bean;

/**
 * The event notification: whether there are events, and the plaza card to recommend.
 */
public class PullMessage {
    public boolean has_events;
    public Plaza plaza;

    public static class Plaza {
        public String picid;
    }
}
