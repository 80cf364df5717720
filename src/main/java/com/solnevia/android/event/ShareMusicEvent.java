/*
 * An event holding the Success or Failed outcome of sharing a song.
 */
package com.solnevia.android.event;

import com.solnevia.android.configs.Constants;

public class ShareMusicEvent {
    private Constants.State result;

    public ShareMusicEvent(Constants.State result) {
        this.result = result;
    }
}
