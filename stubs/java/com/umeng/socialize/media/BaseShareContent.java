/*
 * Stand-in for the umeng share SDK's share contents (what WeiXinShareContent and
 * CircleShareContent hold): text, title, picture and link of one share.
 */
package com.umeng.socialize.media;

import android.graphics.Bitmap;

public abstract class BaseShareContent {

    private String shareContent;
    private String title;
    private UMImage shareImage;
    private String targetUrl;

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShareImage(UMImage shareImage) {
        this.shareImage = shareImage;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getTitle() {
        return title;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    /** The picture's URL, or null when it is a Bitmap or there is none. */
    public String getImageUrl() {
        return shareImage == null ? null : shareImage.url;
    }

    /** The picture's Bitmap, or null when it is a URL or there is none. */
    public Bitmap getImageBitmap() {
        return shareImage == null ? null : shareImage.bitmap;
    }
}
