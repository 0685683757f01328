/*
 * Stand-in for the Weibo SDK's WeiboAuthListener: the outcome of a sign-in, on the main thread.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    /** values holds uid, access_token, expires_in (seconds) and nickname, as strings. */
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
