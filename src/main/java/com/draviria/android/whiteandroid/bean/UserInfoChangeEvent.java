package com.draviria.android.whiteandroid.bean;

/**
 * Event: WhiteApplication.mUserInfo was edited.
 */
public class UserInfoChangeEvent {
}
