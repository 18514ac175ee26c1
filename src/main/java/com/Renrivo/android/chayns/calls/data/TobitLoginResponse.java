/*
 * Carries a login state together with a token; both are set once in the constructor and never
 * change afterwards.
 */
package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;

/**
 * Payload sent to the page after a login or a login confirmation.
 */
public class TobitLoginResponse {
    private final TobitLoginCall.STATES state;
    private final String token;

    public TobitLoginResponse(TobitLoginCall.STATES state, String token) {
        this.state = state;
        this.token = token;
    }
}
