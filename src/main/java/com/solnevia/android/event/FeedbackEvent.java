/*
 * Carries a Success or Failed result from Constants.State, fixed when constructed and read back
 * with getResult.
 */
package com.solnevia.android.event;

import com.solnevia.android.configs.Constants;

public class FeedbackEvent {
    private Constants.State result;

    public FeedbackEvent(Constants.State result) {
        this.result = result;
    }

    public Constants.State getResult() {
        return result;
    }
}
