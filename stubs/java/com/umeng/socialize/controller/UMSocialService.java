package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng social SDK's WeChat sign-in: it signs in as the identity given by the
 * Java system property "mia.wechat" = "openid,nickname,sex,headimgurl[,unionid[,access_token]]",
 * e.g. "oid1,Li Lei,1,http://127.0.0.1:8766/a.jpg,uid1,token1" (sex an integer,
 * read at each call; empty optional parts count as absent). Unset, authorization fails through
 * onError and the profile fetch returns status 404 with no data.
 * Results come on the main thread after onStart.
 */
public class UMSocialService {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    UMSocialService() {
    }

    public void doOauthVerify(Context context, final SHARE_MEDIA platform,
                              final SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        final String[] identity = identity();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (identity == null) {
                    listener.onError(new SocializeException("No identity set in mia.wechat"),
                            platform);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("access_token", optional(identity, 5));
                    listener.onComplete(bundle, platform);
                }
            }
        });
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform,
                                final SocializeListeners.UMDataListener listener) {
        listener.onStart();
        final String[] identity = identity();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (identity == null) {
                    listener.onComplete(404, null);
                    return;
                }
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("openid", identity[0]);
                info.put("nickname", identity[1]);
                info.put("sex", Integer.valueOf(identity[2].trim()));
                info.put("headimgurl", identity[3]);
                info.put("unionid", optional(identity, 4));
                listener.onComplete(200, info);
            }
        });
    }

    /**
     * Returns the parts of the setting, or null when it is unset.
     */
    private static String[] identity() {
        String setting = System.getProperty("mia.wechat");
        return setting == null ? null : setting.split(",", -1);
    }

    private static String optional(String[] parts, int index) {
        return index < parts.length && !parts[index].isEmpty() ? parts[index] : null;
    }
}
