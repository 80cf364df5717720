/*
 * An event carrying a single share id, set once in the constructor.
 */
package com.solnevia.android.event;

public class DeleteShareEvent {
    private int shareId;

    public DeleteShareEvent(int shareId) {
        this.shareId = shareId;
    }

    public int getShareId() {
        return shareId;
    }
}
