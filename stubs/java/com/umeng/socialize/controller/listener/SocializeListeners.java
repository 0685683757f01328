/*
 * Stand-in for the umeng share SDK's SocializeListeners: the listener of a share.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    public interface SnsPostListener {

        void onStart();

        /**
         * eCode is UMSocialService.SHARE_OK when the share went out, the share service's refusal
         * code otherwise, or UMSocialService.SHARE_UNREACHABLE when it could not be reached.
         */
        void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
    }
}
