/*
 * Returns a string that identifies the device.
 */
package com.solnevia.android.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class AndroidUtils {

    /**
     * The device IMEI, or the ANDROID_ID when the system does not give it (no permission, no
     * phone).
     */
    public static String getTelephoneIMEIFromSys(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            // An empty IMEI counts as missing and falls through to ANDROID_ID.
            if (imei != null && !imei.isEmpty()) return imei;
        } catch (Exception e) {
            // falls back below
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
