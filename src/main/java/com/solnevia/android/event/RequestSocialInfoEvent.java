/*
 * An event whose only data is a share id, set once. Receivers compare it with the share they show.
 */
package com.solnevia.android.event;

/**
 * Asks the card showing this share to reload its social info.
 */
public class RequestSocialInfoEvent {
    private int shareId;

    public RequestSocialInfoEvent(int shareId) {
        this.shareId = shareId;
    }

    public int getShareId() {
        return shareId;
    }
}
