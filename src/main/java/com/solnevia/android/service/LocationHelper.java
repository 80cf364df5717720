/*
 * Eagerly created singleton that runs a Baidu location lookup and caches the result. init builds
 * the LocationClient, registers the inner listener, sets high-accuracy, bd09ll and address
 * options, and starts it. The listener fills the single shared MapResult, posts it on the default
 * EventBus and stops the client after the first fix. getLocation returns that same mutable object,
 * so callers see later fixes in place. start can request another fix, but only after init.
 */
package com.solnevia.android.service;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.bean.ResultBeans;

import de.greenrobot.event.EventBus;

public class LocationHelper {

    private static LocationHelper instance = new LocationHelper();
    private LocationClient mLocationClient;
    private MyLocationListener mMyLocationListener;
    /**
     * Reused for every fix rather than replaced, so subscribers and getLocation callers all hold
     * this same instance.
     */
    private ResultBeans.MapResult mMapResult = new ResultBeans.MapResult();

    private LocationHelper() {
    }

    public static LocationHelper getInstance() {
        return instance;
    }

    public void init() {
        mLocationClient = new LocationClient(MiaApplication.getInstance()); // 声明LocationClient类
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener); // 注册监听函数

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度，默认值gcj02
        option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
        option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
        option.setOpenGps(true);// 打开GPS
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.setEnableSimulateGps(false); // 设置是否需要过滤GPS仿真结果

        option.setIsNeedLocationDescribe(true); // 可选，设置是否需要地址描述
        option.setIsNeedLocationPoiList(false); // 可选，设置是否需要POI结果

        mLocationClient.setLocOption(option);

        // 开始定位
        start();
    }

    /**
     * Requires init to have created mLocationClient.
     */
    public void start(){
        mLocationClient.start();
    }

    public ResultBeans.MapResult getLocation() {
        return mMapResult;
    }

    /**
     * 实现定位回调监听
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Receive Location
            mMapResult.ret = location.getLocType();
            // When both city and district are present they are joined with a comma, so city X and
            // district Y give "X,Y". A city alone, or a blank district, gives just the city. With
            // no city the district is used, and with neither the fixed fallback string.
            if (location.getCity() == null) {
                if (location.getDistrict() == null) {
                    mMapResult.address = "Mar";
                } else
                    mMapResult.address = location.getDistrict();
            } else {
                mMapResult.address = location.getCity();
                if (location.getDistrict()!=null && !location.getDistrict().trim().isEmpty()){
                    mMapResult.address = location.getCity() + "," + location.getDistrict();
                }
            }
            mMapResult.latitude = location.getLatitude();
            mMapResult.longitude = location.getLongitude();
            // The same object is posted on every fix, so a subscriber that keeps it will see later
            // fixes overwrite it.
            EventBus.getDefault().post(mMapResult);
            // 拿到一次结果后停止定位
            if (mLocationClient.isStarted()) {
                mLocationClient.stop();
            }
        }
    }
}
