package com.draviria.android.whiteandroid.bean;

/**
 * A card as the timeline, explore, feed and status/show requests send it.
 */
public class Picture {
    public String picid;
    public UserInfo owner;
    public String title;
    public String theme_name;
    /**
     * True when the card is public.
     */
    public boolean status;
    /**
     * "yyyy-MM-dd HH:mm:ss"; also the paging cursors.
     */
    public String create_time;
    public String edit_time;
    /**
     * The card rendered as HTML, shown in the detail pager.
     */
    public String html_picture;
    /**
     * The card's image URL.
     */
    public String src;
}
