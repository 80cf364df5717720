/*
 * Turns the system's headset plug broadcast into a HeadsetEvent, so other components learn about
 * plug changes from the event bus instead of registering for the broadcast.
 */
package com.solnevia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solnevia.android.event.HeadsetEvent;

import de.greenrobot.event.EventBus;

/**
 * Posts a HeadsetEvent for every headset plug change; extra "state" is 1 when plugged in.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getIntExtra returns 0 when the extra is missing, so such a broadcast reads as unplugged,
        // as does any value other than 1.
        EventBus.getDefault().post(new HeadsetEvent(intent.getIntExtra("state", 0) == 1));
    }
}
