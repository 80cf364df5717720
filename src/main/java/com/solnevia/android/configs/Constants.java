/*
 * Holds app-wide constants. The avatar DisplayImageOptions is one static instance, built when the
 * class loads and shared by every avatar load. It caches images in memory and on disk and applies
 * EXIF orientation before the round displayer draws. Device maps the platform to the number sent
 * at login.
 */
package com.solnevia.android.configs;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.solnevia.android.R;
import com.solnevia.android.widget.CircleBitmapDisplayer;

public class Constants {

    /**
     * Height in dp of the snack bar shown under a title bar.
     */
    public static final int SNACK_HEIGHT = 72;

    /**
     * Round avatar with the default user picture while loading, when empty and on failure.
     */
    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.profile_user_default)
            .showImageForEmptyUri(R.drawable.profile_user_default)
            .showImageOnFail(R.drawable.profile_user_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new CircleBitmapDisplayer())
            .build();

    /**
     * Device type sent as "dev" at login.
     */
    public enum Device {
        Android(1);

        private final int value;

        Device(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * A two-value outcome, carried by FeedbackEvent and ShareMusicEvent.
     */
    public enum State {
        Success, Failed
    }
}
