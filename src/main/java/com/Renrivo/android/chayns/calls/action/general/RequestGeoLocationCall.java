/*
 * Declares the field-less location type that QRScanCall responses carry.
 */
package com.Renrivo.android.chayns.calls.action.general;

public class RequestGeoLocationCall {
    /**
     * A location sent to the page.
     */
    public static class GeoLocation {
    }
}
