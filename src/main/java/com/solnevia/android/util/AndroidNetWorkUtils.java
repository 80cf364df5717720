/*
 * Reports whether the device's current default network is a connected link of a given type.
 */
package com.solnevia.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AndroidNetWorkUtils {

    /**
     * True when the active network is connected mobile data.
     */
    public static boolean isMobileDataEnable(Context context) {
        return isActive(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * True when the active network is connected Wi-Fi.
     */
    public static boolean isWifiDataEnable(Context context) {
        return isActive(context, ConnectivityManager.TYPE_WIFI);
    }

    private static boolean isActive(Context context, int type) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        // With no active network the info is null and the result is false. A network still
        // connecting, or an active link of the other type, also gives false.
        return info != null && info.isConnected() && info.getType() == type;
    }
}
