/*
 * Small helpers: find a process name by its pid, turn a past moment into a short relative label,
 * and check a phone number's shape.
 */
package com.solnevia.android.util;

import android.app.ActivityManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Common {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Name of the running app process with this pid, or null if there is none.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return null;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // The first entry with a matching pid wins; a null process list counts as no match.
            if (info.pid == pid) return info.processName;
        }
        return null;
    }

    /**
     * Friendly time since the given moment: "刚刚", "N分钟前", "N小时前", "N天前", or the date once
     * a month has passed. Server times are Unix seconds, the app's own are milliseconds; values
     * below 1e11 are taken as seconds.
     */
    public static String getProperTimeString(long time) {
        // The 1e11 split works because 1e11 ms is only about three years after the epoch, while
        // 1e11 s is over three thousand years. For example, 1500000000 s becomes 1500000000000 ms.
        long millis = time < 100000000000L ? time * 1000 : time;
        long diff = System.currentTimeMillis() - millis;
        // A moment in the future gives a negative diff and lands in this first branch.
        if (diff < MINUTE) return "刚刚";
        if (diff < HOUR) return diff / MINUTE + "分钟前";
        // Integer division rounds down. For example, a 90-minute gap of 5400000 ms passes the HOUR
        // check, and 5400000 / 3600000 = 1 gives "1小时前".
        if (diff < DAY) return diff / HOUR + "小时前";
        if (diff < 30 * DAY) return diff / DAY + "天前";
        // The date is formatted in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
    }

    /**
     * An 11-digit mainland mobile number starting with 1.
     */
    public static boolean isValidMobileNumber(String number) {
        // matches needs the whole string to fit, so surrounding spaces or any prefix fail, and a
        // null number throws. For example, "12345678901" passes, while the ten-digit "1234567890"
        // does not.
        return number.matches("1\\d{10}");
    }
}
