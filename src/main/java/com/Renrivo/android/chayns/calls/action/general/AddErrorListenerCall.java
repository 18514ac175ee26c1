/*
 * Wraps an immutable error report for the page: position, source id and message, set once in the
 * constructor and exposed by no getter.
 */
package com.Renrivo.android.chayns.calls.action.general;

public class AddErrorListenerCall {
    /**
     * A JavaScript error reported to the page's error listeners.
     */
    public static class AddErrorListenerCallResponse {
        private final int lineNumber;
        private final int column;
        private final String sourceId;
        private final String message;

        public AddErrorListenerCallResponse(int lineNumber, int column, String sourceId, String message) {
            this.lineNumber = lineNumber;
            this.column = column;
            this.sourceId = sourceId;
            this.message = message;
        }
    }
}
