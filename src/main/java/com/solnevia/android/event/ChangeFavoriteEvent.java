/*
 * Reports how an add or delete favourite request ended, as one of four outcomes.
 */
package com.solnevia.android.event;

public class ChangeFavoriteEvent {

    public enum Event {
        AddSuccess, AddFailed, DeleteSuccess, DeleteFailed
    }

    private Event event;

    public ChangeFavoriteEvent(Event event) {
        this.event = event;
    }
}
