/*
 * Carries a view mode that reads NORMAL unless something assigns another value.
 */
package com.Renrivo.android.chayns.api.models;

public class LayoutOptions {
    private ViewModes viewMode = ViewModes.NORMAL;

    public ViewModes getViewMode() {
        return viewMode;
    }

    public enum ViewModes {
        NORMAL,
        EXCLUSIVE
    }
}
