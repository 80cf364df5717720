package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client: a device that reports the place given by the
 * Java system property "mia.location" = "latitude,longitude[,city[,district]]", e.g.
 * "39.915,116.404,北京市,东城区" (read at each report; empty parts count as absent). With the
 * property unset it reports no fix (locType 62, 0/0, no address); else a fix (locType 161).
 * After start() the listeners get a result on the main thread, then again every scan span until
 * stop().
 */
public class LocationClient {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final Runnable mReport = new Runnable() {
        @Override
        public void run() {
            BDLocation location = locate();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                listener.onReceiveLocation(location);
            }
            if (mStarted) {
                mHandler.postDelayed(this, mOption.mScanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mHandler.post(mReport);
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mReport);
    }

    private BDLocation locate() {
        String setting = System.getProperty("mia.location");
        if (setting == null) {
            return new BDLocation(BDLocation.TYPE_NONE, 0, 0, null, null);
        }
        String[] parts = setting.split(",", -1);
        return new BDLocation(BDLocation.TYPE_FIX, Double.parseDouble(parts[0].trim()),
                Double.parseDouble(parts[1].trim()), part(parts, 2), part(parts, 3));
    }

    private static String part(String[] parts, int index) {
        return index < parts.length && !parts[index].trim().isEmpty() ? parts[index].trim() : null;
    }
}
