/*
 * Keeps a process-wide connection state code, which a background thread fills in once from the
 * system ConnectivityManager and which other code can read or overwrite. Wi-Fi is preferred over
 * mobile. init starts that probe and then subscribes the singleton to the EventBus. When a
 * NetworkEvent reports Wi-Fi, disconnected or unknown, the temporary mobile-data allowance in
 * SettingHelper is switched off.
 */
package com.solnevia.android.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solnevia.android.app.MiaApplication;
import com.solnevia.android.event.NetworkEvent;

import de.greenrobot.event.EventBus;

public class ConnectionHelper {

    public static final int CONNECTED_BY_UNKNOWN = 0;
    public static final int CONNECTED_BY_WIFI = 1;
    public static final int CONNECTED_BY_MOBILE = 2;
    public static final int DISCONNECTED = 3;

    /**
     * Starts as unknown and stays unknown if a manager is found but neither Wi-Fi nor mobile is
     * connected or connecting.
     */
    private int connectionState = CONNECTED_BY_UNKNOWN;
    private static ConnectionHelper ourInstance = new ConnectionHelper();

    public static ConnectionHelper getInstance() {
        return ourInstance;
    }

    private ConnectionHelper() {
    }

    public void init(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // DISCONNECTED is set only when the service itself is missing, not when both
                // networks are down.
                ConnectivityManager connectivityManager = (ConnectivityManager)MiaApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null){
                    connectionState = DISCONNECTED;
                }else{
                    NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (wifi != null && wifi.isConnectedOrConnecting()){
                        connectionState = CONNECTED_BY_WIFI;
                    }else if(mobile != null && mobile.isConnectedOrConnecting()){
                        connectionState = CONNECTED_BY_MOBILE;
                    }
                }
            }
        }).start();

        // Unregistering first lets init be called more than once without the same subscriber being
        // registered twice.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    public int getConnectionState(){
        return this.connectionState;
    }

    public void setConnectionState(int state){
        this.connectionState = state;
    }

    public void onEvent(NetworkEvent event){
        switch (event.getState()){
            case Wifi:
            case Disconnected:
            case Unknown:
                SettingHelper.getInstance().setTempAllow3g(false);
                break;
            // Any other state, such as mobile, leaves the temporary allowance as it is.
            default:
                break;
        }
    }
}
