package com.draviria.android.whiteandroid.bean;

/**
 * A present offered on the presents page.
 */
public class Present {
    public String title;
    public String desc;
    /**
     * Background image URL.
     */
    public String background;
    /**
     * HTML markup of the present's cards; the first is shown.
     */
    public String[] pictures;
    public String price;
    public int number;
}
