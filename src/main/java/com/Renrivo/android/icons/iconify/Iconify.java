/*
 * Holds the icon style enum that FAIconManager uses to choose which font asset to load.
 */
package com.Renrivo.android.icons.iconify;

public class Iconify {

    /** Font Awesome styles, each backed by its own icon font. */
    public enum FAIconStyle {
        SOLID, REGULAR, LIGHT
    }
}
