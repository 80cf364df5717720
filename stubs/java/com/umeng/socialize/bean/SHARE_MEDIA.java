package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's platforms; WeChat is the one the app signs in with.
 */
public enum SHARE_MEDIA {
    WEIXIN
}
