// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not available here.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the custom keys and the collection flag in memory and logs them; reports nothing.
 */
public class FirebaseCrashlytics {

    private static final String TAG = FirebaseCrashlytics.class.getSimpleName();

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new ConcurrentHashMap<>();
    /**
     * This stub always starts as true, unlike Crashlytics, which starts from a value saved by an
     * earlier call or from the manifest setting.
     */
    private volatile boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, String.valueOf(value));
        Log.d(TAG, "custom key " + key + "=" + value);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.d(TAG, "collection enabled=" + enabled);
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
