package com.draviria.android.whiteandroid.bean;

/**
 * Event: the signed-in user followed (status true) or unfollowed the owner of the card at
 * position in the list the user page was opened from.
 */
public class FollowStatus {
    public int position;
    public boolean status;
}
