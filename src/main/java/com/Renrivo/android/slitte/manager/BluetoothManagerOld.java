/*
 * Eager singleton with one check. Bluetooth counts as enabled only when the app context, the
 * system Bluetooth service and its adapter all exist and the adapter reports enabled; any missing
 * link gives false.
 */
package com.Renrivo.android.slitte.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;

public class BluetoothManagerOld {
    private static final BluetoothManagerOld INSTANCE = new BluetoothManagerOld();

    private BluetoothManagerOld() {
    }

    public static BluetoothManagerOld getInstance() {
        return INSTANCE;
    }

    public boolean isBluetoothEnabled() {
        Context context = SlitteApp.Companion.getAppContext();
        BluetoothManager manager = context != null ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }
}
