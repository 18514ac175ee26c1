/*
 * Makes a Tab a sub tapp by default, through Tab's protected flag.
 */
package com.Renrivo.android.slitte.data.model;

/** A tapp shown inside another tapp: a Tab that is a sub tapp unless its data says otherwise. */
public class SubTapp extends Tab {
    public SubTapp() {
        subTapp = true;
    }
}
