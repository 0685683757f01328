/*
 * Stand-in for the umeng share SDK's WeiXinShareContent: a share to WeChat friends.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
}
