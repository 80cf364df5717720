/*
 * Holds a singleton that subscribes itself to the default EventBus when the class is first loaded.
 * cleanUp removes that subscription.
 */
package com.solnevia.android.model;

import de.greenrobot.event.EventBus;

public class ShareManager {

    private static final String TAG = "ShareManager";
    private static ShareManager instance = new ShareManager();

    public static ShareManager getInstance(){
        return instance;
    }

    private ShareManager(){
        EventBus.getDefault().register(this);
    }

    public void cleanUp() {
        EventBus.getDefault().unregister(this);
    }
}
