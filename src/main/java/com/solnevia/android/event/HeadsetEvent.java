/*
 * An immutable event saying whether a headset is connected, built by HeadsetPlugReceiver from the
 * plug broadcast.
 */
package com.solnevia.android.event;

public class HeadsetEvent {
    private boolean plugin;

    public HeadsetEvent(boolean plugin) {
        this.plugin = plugin;
    }

    /**
     * True when a headset is plugged in.
     */
    public boolean isPlugin() {
        return plugin;
    }
}
