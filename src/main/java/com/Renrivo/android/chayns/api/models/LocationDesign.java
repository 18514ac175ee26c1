/*
 * Design values of a location; canvasOpacity is a boxed Float, so an absent value reads null
 * rather than 0.
 */
package com.Renrivo.android.chayns.api.models;

public class LocationDesign {
    /** "#RRGGBB" */
    private String backgroundColor;
    /** Alpha factor of the overlay above the background image. */
    private Float canvasOpacity;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public Float getCanvasOpacity() {
        return canvasOpacity;
    }
}
