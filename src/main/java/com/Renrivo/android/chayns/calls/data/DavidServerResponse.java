/*
 * Carries one server site id, set once in the constructor with no getter.
 */
package com.Renrivo.android.chayns.calls.data;

/**
 * Payload sent to the page when the David server changes.
 */
public class DavidServerResponse {
    private final String serverSiteId;

    public DavidServerResponse(String serverSiteId) {
        this.serverSiteId = serverSiteId;
    }
}
