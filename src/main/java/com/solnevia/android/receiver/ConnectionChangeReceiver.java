/*
 * Reacts to connectivity broadcasts by reading the active network and comparing it with the state
 * cached in the ConnectionHelper singleton. It posts a NetworkEvent on the default EventBus only
 * when that state changes. Wi-Fi, mobile and disconnected are the three tracked states; a
 * connected network of any other type leaves the cached state untouched and posts nothing.
 */
package com.solnevia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solnevia.android.event.NetworkEvent;
import com.solnevia.android.model.ConnectionHelper;

import de.greenrobot.event.EventBus;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "CCReceiver";

    private EventBus bus = EventBus.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case is handled
        // the same as a network that exists but is not connected.
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        ConnectionHelper helper = ConnectionHelper.getInstance();
        // connection states: 1 = wifi, 2 = mobile, 3 = disconnected
        if (null != networkInfo) {
            if (networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Comparing before setting keeps repeated broadcasts for the same network from
                    // posting duplicate events.
                    if (helper.getConnectionState() != ConnectionHelper.CONNECTED_BY_WIFI) {
                        helper.setConnectionState(ConnectionHelper.CONNECTED_BY_WIFI);
                        bus.post(new NetworkEvent(NetworkEvent.NETWORK_STATE.Wifi));
                    }
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (helper.getConnectionState() != ConnectionHelper.CONNECTED_BY_MOBILE) {
                        // Unlike the Wi-Fi branch, the event is posted before the cached state is
                        // set, so a subscriber called synchronously by post and reading the helper
                        // sees the previous state.
                        bus.post(new NetworkEvent(NetworkEvent.NETWORK_STATE.Mobile));
                        helper.setConnectionState(ConnectionHelper.CONNECTED_BY_MOBILE);
                    }
                }
            } else {
                if (helper.getConnectionState() != ConnectionHelper.DISCONNECTED) {
                    helper.setConnectionState(ConnectionHelper.DISCONNECTED);
                    bus.post(new NetworkEvent(NetworkEvent.NETWORK_STATE.Disconnected));
                }

            }
        } else {
            if (helper.getConnectionState() != ConnectionHelper.DISCONNECTED) {
                helper.setConnectionState(ConnectionHelper.DISCONNECTED);
                bus.post(new NetworkEvent(NetworkEvent.NETWORK_STATE.Disconnected));
            }
        }
    }

}
