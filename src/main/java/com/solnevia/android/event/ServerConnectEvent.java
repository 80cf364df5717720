/*
 * Reports whether the server connection opened or closed, as a STATE fixed at construction.
 */
package com.solnevia.android.event;

public class ServerConnectEvent {

    public enum STATE {
        Open, Close
    }

    private STATE state;

    public ServerConnectEvent(STATE state) {
        this.state = state;
    }

    public STATE getState() {
        return state;
    }
}
