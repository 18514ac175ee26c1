/*
 * Immutable connection flag for the page, set in the constructor and read through isConnected.
 */
package com.Renrivo.android.chayns.calls.data;

/**
 * Payload sent to the page when the connection comes or goes.
 */
public class NetworkChangeResponse {
    private final boolean isConnected;

    public NetworkChangeResponse(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean isConnected() {
        return isConnected;
    }
}
