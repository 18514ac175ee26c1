/*
 * Holds the progress and position types of the floating button call; Progress has no setter, so
 * its colour stays null unless Gson fills it.
 */
package com.Renrivo.android.chayns.calls.action.general;

public class UpdateFloatingActionButtonCall {
    /**
     * Progress arc around the floating button; read from the page's call with Gson.
     */
    public static class Progress {
        private String color;

        /**
         * Arc colour as a colour string, or null for the default.
         */
        public String getColor() {
            return color;
        }
    }

    /**
     * Where the floating button sits; every value other than CENTER and LEFT aligns it right.
     */
    public enum FAB_POSITION {
        RIGHT,
        CENTER,
        LEFT
    }
}
