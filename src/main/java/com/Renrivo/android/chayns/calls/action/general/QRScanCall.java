/*
 * Holds an immutable scan result of code, location and an int type, all set once in the
 * constructor and exposed by no getter.
 */
package com.Renrivo.android.chayns.calls.action.general;

public class QRScanCall {
    /**
     * A scanned code, with the location of the scan when one was requested.
     */
    public static class QRScanCallResponse {
        private final String qrCode;
        private final RequestGeoLocationCall.GeoLocation geoLocation;
        private final int type;

        public QRScanCallResponse(String qrCode, RequestGeoLocationCall.GeoLocation geoLocation, int type) {
            this.qrCode = qrCode;
            this.geoLocation = geoLocation;
            this.type = type;
        }
    }
}
