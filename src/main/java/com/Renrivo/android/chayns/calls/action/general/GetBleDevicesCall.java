/*
 * Declares the empty result type of the web view's getBleDevices callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

public class GetBleDevicesCall {
    /**
     * Result of a request for the known BLE devices.
     */
    public static class GetBleDevicesRetValue {
    }
}
