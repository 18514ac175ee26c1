/*
 * Declares the empty result type for the web view's beacon search callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

public class FindBleAirdentifyCall {
    /**
     * Result of a BLE beacon search.
     */
    public static class FindBleDevicesRetValue {
    }
}
