/*
 * Wraps a location's design; getDesign returns null when none was set.
 */
package com.Renrivo.android.chayns.api.models;

public class LocationSettings {
    private LocationDesign design;

    public LocationDesign getDesign() {
        return design;
    }
}
