/*
 * Declares the two outcomes a login call can report.
 */
package com.Renrivo.android.chayns.calls.action.general;

public class TobitLoginCall {
    /**
     * Outcome of a login.
     */
    public enum STATES {
        SUCCESS,
        ALREADY_LOGGED_IN
    }
}
