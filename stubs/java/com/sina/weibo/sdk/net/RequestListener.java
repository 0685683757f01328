/*
 * Stand-in for the Weibo SDK's RequestListener: the outcome of a Weibo request, on the main
 * thread.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {

    /** response is the JSON of what the request made (the posted status). */
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
