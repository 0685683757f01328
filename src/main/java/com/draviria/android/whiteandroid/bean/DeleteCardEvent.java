package com.draviria.android.whiteandroid.bean;

/**
 * Event: the card at position was deleted.
 */
public class DeleteCardEvent {
    public int position;
}
