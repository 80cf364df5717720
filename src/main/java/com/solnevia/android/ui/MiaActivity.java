/*
 * Keeps MiaApplication's current-activity reference on the foreground activity: onResume claims it
 * and onDestroy releases it. Pausing or stopping does not clear it, so a paused activity stays
 * current until another one resumes or it is destroyed.
 */
package com.solnevia.android.ui;

import android.app.Activity;

import com.solnevia.android.app.MiaApplication;

/**
 * Base of the app's plain activities. The resumed one becomes MiaApplication's current activity,
 * which the mobile-data dialog and the offline switch are shown from.
 */
public abstract class MiaActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        MiaApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Another activity resumed before this one is destroyed has already replaced it.
        if (MiaApplication.getInstance().getCurrentActivity() == this) {
            MiaApplication.getInstance().setCurrentActivity(null);
        }
    }
}
