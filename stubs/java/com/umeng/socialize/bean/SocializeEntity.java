/*
 * Stand-in for the umeng share SDK's SocializeEntity: the share service's entity, handed to the
 * listener when a share ends.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
