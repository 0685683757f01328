/*
 * Stand-in for the umeng share SDK's CircleShareContent: a share to the WeChat circle.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
