/*
 * Applies the same current-activity bookkeeping as MiaActivity to FragmentActivity subclasses such
 * as MainActivity.
 */
package com.solnevia.android.ui;

import android.support.v4.app.FragmentActivity;

import com.solnevia.android.app.MiaApplication;

/**
 * Base of the activities that host support fragments. Like MiaActivity, it makes the resumed
 * activity MiaApplication's current one.
 */
public abstract class MiaFragmentActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        MiaApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the reference only when no later activity has claimed it, so destroying a
        // background screen never wipes the foreground one.
        if (MiaApplication.getInstance().getCurrentActivity() == this) {
            MiaApplication.getInstance().setCurrentActivity(null);
        }
    }
}
