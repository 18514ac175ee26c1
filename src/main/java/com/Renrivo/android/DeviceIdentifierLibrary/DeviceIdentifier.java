/*
 * Returns one device id per install: the system ANDROID_ID when it is usable, otherwise a random
 * UUID created on first need and kept in the preferences, so later calls return the same value
 * until those preferences are cleared.
 */
package com.Renrivo.android.DeviceIdentifierLibrary;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.tobit.javaLogger.Log;

import java.util.UUID;

/**
 * Stable per-install device id: the ANDROID_ID, or a UUID generated once and kept in the
 * preferences when the ANDROID_ID is missing (or the known broken emulator value).
 */
public class DeviceIdentifier {
    private static final String TAG = DeviceIdentifier.class.getSimpleName();
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private DeviceIdentifier() {
    }

    /**
     * Synchronized so that two first calls at once cannot each generate and store a different
     * UUID; returns null only when neither the given nor the application context is available.
     */
    public static synchronized String getDeviceIdentifier(Context context) {
        if (context == null) {
            context = SlitteApp.Companion.getAppContext();
        }
        if (context == null) {
            Log.w(TAG, "getDeviceIdentifier without context");
            return null;
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId) && !BROKEN_ANDROID_ID.equals(androidId)) {
            return androidId;
        }

        String storedId = Preferences.getPreference(context, "PREF_DEVICE_IDENTIFIER", null);
        // An empty stored value counts as absent and is replaced by a new UUID.
        if (TextUtils.isEmpty(storedId)) {
            storedId = UUID.randomUUID().toString();
            Preferences.setPreference(context, "PREF_DEVICE_IDENTIFIER", storedId);
            Log.v(TAG, "generated device identifier");
        }
        return storedId;
    }
}
