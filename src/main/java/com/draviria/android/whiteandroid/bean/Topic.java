package com.draviria.android.whiteandroid.bean;

/**
 * The plaza or a topic, shown above the explore list.
 */
public class Topic {
    public String title;
    public String desc;
}
