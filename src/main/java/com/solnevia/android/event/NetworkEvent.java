/*
 * Carries the kind of connection in use, or Disconnected or Unknown, as one NETWORK_STATE fixed at
 * construction.
 */
package com.solnevia.android.event;

public class NetworkEvent {

    public enum NETWORK_STATE {
        Wifi, Mobile, Disconnected, Unknown
    }

    private NETWORK_STATE state;

    public NetworkEvent(NETWORK_STATE state) {
        this.state = state;
    }

    public NETWORK_STATE getState() {
        return state;
    }
}
