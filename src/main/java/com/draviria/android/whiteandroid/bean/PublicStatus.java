package com.draviria.android.whiteandroid.bean;

/**
 * Event: the card at position was made public (status true) or private.
 */
public class PublicStatus {
    public int position;
    public boolean status;
}
