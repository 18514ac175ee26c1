/*
 * Holds the app's single switch for Crashlytics collection, which changes the running reporter
 * first and then, if asked, the stored setting through Preferences.
 */
package com.Renrivo.android.slitte.util

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tobit.javaLogger.Log

object FirebaseUtil {
    private const val TAG = "FirebaseUtil"

    /**
     * Switches crash reporting at once; with [persist] the choice is kept as
     * PREF_USE_CRASHLYTICS, the key of the settings row. A missing crash reporter is logged, never thrown.
     */
    fun enableCrashlytics(enable: Boolean, persist: Boolean) {
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enable)
        } catch (e: Exception) {
            Log.e(TAG, e, "enableCrashlytics($enable) failed")
        }
        // Saving does not depend on the Crashlytics call succeeding; it also runs after a caught
        // failure.
        if (persist) {
            Preferences.setPreference(SlitteApp.appContext, "PREF_USE_CRASHLYTICS", enable)
        }
    }
}
