/*
 * Carries the colour mode to send to the page; the value is fixed at construction and has no
 * getter.
 */
package com.Renrivo.android.chayns.calls.action.general;

public class DesignSettingsChanged {
    /**
     * Sent when the colour mode changes: 0 light, 1 dark.
     */
    public static class DesignSettingsResponse {
        private final int colorMode;

        public DesignSettingsResponse(int colorMode) {
            this.colorMode = colorMode;
        }
    }
}
