/*
 * Static helpers over one SharedPreferences file: each method first resolves it through
 * getSharedPreferences, and when no context at all is available, reads return the caller's
 * default, exists returns false, and writes and removes do nothing.
 */
package com.Renrivo.android.slitte.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Renrivo.android.slitte.SlitteApp;
import com.tobit.javaLogger.Log;

/**
 * Reads and writes the default SharedPreferences, the same file the settings rows persist to.
 * A null context falls back to the application context.
 */
public class Preferences {
    private static final String TAG = Preferences.class.getSimpleName();

    public static boolean exists(Context context, String key) {
        SharedPreferences preferences = getSharedPreferences(context);
        // contains is true for a key stored with any type, so a true result does not tell which
        // getter fits.
        return preferences != null && preferences.contains(key);
    }

    public static int getPreference(Context context, String key, int defaultValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        // The default only covers a missing key; SharedPreferences throws ClassCastException when
        // the key holds another type, for example a boolean read here as int.
        return preferences == null ? defaultValue : preferences.getInt(key, defaultValue);
    }

    public static boolean getPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        // A null defaultValue makes a missing key return null; AccountsMenu relies on that to see
        // that no main person is stored yet.
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public static void setPreference(Context context, String key, String value) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (preferences != null) {
            // apply updates the in-memory values at once and writes the file in the background, so
            // a getPreference right after sees the new value.
            preferences.edit().putString(key, value).apply();
        }
    }

    public static void setPreference(Context context, String key, int value) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (preferences != null) {
            preferences.edit().putInt(key, value).apply();
        }
    }

    public static void setPreference(Context context, String key, boolean value) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    public static void removePreference(Context context, String key) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (preferences != null) {
            preferences.edit().remove(key).apply();
        }
    }

    @SuppressWarnings("deprecation")
    private static SharedPreferences getSharedPreferences(Context context) {
        // A passed context wins; the application context is only a fallback, and it may be null
        // too.
        Context usedContext = context != null ? context : SlitteApp.Companion.getAppContext();
        if (usedContext == null) {
            Log.w(TAG, "No context, preferences not available");
            return null;
        }
        // PreferenceManager from android.preference is deprecated, hence the suppression on this
        // method.
        return PreferenceManager.getDefaultSharedPreferences(usedContext);
    }
}
