package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's result (see LocationClient). Without a fix the
 * coordinates are 0 and the city and district null.
 */
public class BDLocation {

    /** A fix (the SDK's code for a network fix). */
    static final int TYPE_FIX = 161;
    /** No fix could be had (the SDK's code for "no location"). */
    static final int TYPE_NONE = 62;

    private final int mLocType;
    private final double mLatitude;
    private final double mLongitude;
    private final String mCity;
    private final String mDistrict;

    BDLocation(int locType, double latitude, double longitude, String city, String district) {
        mLocType = locType;
        mLatitude = latitude;
        mLongitude = longitude;
        mCity = city;
        mDistrict = district;
    }

    public int getLocType() {
        return mLocType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }
}
