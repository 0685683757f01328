/*
 * Stand-in for the umeng share SDK's SHARE_MEDIA: the platforms a share goes to (WeChat friends
 * and the WeChat circle are the ones the app uses).
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE
}
