package com.draviria.android.whiteandroid.bean;

import java.io.Serializable;

/**
 * One image of the device's media store.
 */
public class AlbumImage implements Serializable {
    public String path;
    /**
     * Date modified.
     */
    public long date;
    /**
     * The media store id.
     */
    public long id;
}
