/*
 * Lists action types; ICallsWebview.setActionCallback takes one, and MAIL is the only one.
 */
package com.Renrivo.android.chayns.calls.action.general;

public class SetActionCallbackCall {
    /**
     * Actions a page can register a callback for.
     */
    public enum ActionTypes {
        MAIL
    }
}
