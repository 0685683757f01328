package com.draviria.android.whiteandroid.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A folder holding images, with its images in the order they were added. Serializable because it
 * is passed in an Intent.
 */
public class AlbumDirectory implements Serializable {
    public String directoryPath;
    /**
     * Null until the first image is added by the caller's scan.
     */
    public ArrayList<AlbumImage> images;

    public void addImage(String path, long date, long id) {
        AlbumImage image = new AlbumImage();
        image.path = path;
        image.date = date;
        image.id = id;
        images.add(image);
    }
}
