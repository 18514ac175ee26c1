/*
 * Helpers in the companion only. Permission state is always read live through missingPermissions,
 * which filters the list requiredPermissions builds for the running API level.
 * requestAllPermissions chains up to two runtime requests through temporary ActivityResultRegistry
 * launchers and reports one boolean. setPreference, setWasCheckboxOptionManuallyDeactivated and
 * stop only write preference flags.
 */
package com.Renrivo.android.slitte.manager.Beacon

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.tobit.javaLogger.Log

/**
 * Location based (beacon) actions. The option and the scan state are kept in the preferences;
 * the scanning itself needs the BLE radio and is only recorded here.
 */
class BeaconLocationManager private constructor() {

    companion object {
        private const val TAG = "BeaconLocationManager"
        private const val BACKGROUND_LOCATION = Manifest.permission.ACCESS_BACKGROUND_LOCATION

        /** The option is switched on and every permission it needs is granted. */
        fun isCheckboxOptionActivated(): Boolean {
            // Without an app context the option counts as off.
            val context = SlitteApp.appContext ?: return false
            return Preferences.getPreference(context, "PREF_BEACON_LOCATION_ACTIONS", false) &&
                    missingPermissions(context).isEmpty()
        }

        /**
         * Requests the location, background location and Bluetooth permissions and calls
         * [callback] once with true when all of them are granted.
         */
        fun requestAllPermissions(activity: Activity, callback: (Boolean) -> Unit) {
            val missing = missingPermissions(activity)
            // With everything already granted, the callback gets true at once and no prompt is
            // shown.
            if (missing.isEmpty()) {
                callback(true)
                return
            }
            // Registry-based requests need a ComponentActivity; any other activity gets false
            // without a prompt.
            if (activity !is ComponentActivity) {
                Log.w(TAG, "Permissions can only be requested from a ComponentActivity")
                callback(false)
                return
            }
            // Background location is only granted after foreground location (API 30+), so it is
            // asked for in a second request.
            val first = missing - BACKGROUND_LOCATION
            // Only background location is missing, so one request asks for it alone.
            if (first.isEmpty()) {
                request(activity, missing) { callback(missingPermissions(activity).isEmpty()) }
                return
            }
            request(activity, first) {
                val rest = missingPermissions(activity)
                // If anything besides background location is still missing, the result is false
                // without a second prompt.
                if (rest == listOf(BACKGROUND_LOCATION)) {
                    request(activity, rest) { callback(missingPermissions(activity).isEmpty()) }
                } else {
                    callback(rest.isEmpty())
                }
            }
        }

        fun setPreference(enabled: Boolean) {
            Preferences.setPreference(SlitteApp.appContext, "PREF_BEACON_LOCATION_ACTIONS", enabled)
        }

        fun setWasCheckboxOptionManuallyDeactivated(deactivated: Boolean) {
            Preferences.setPreference(SlitteApp.appContext, "PREF_BEACON_OPTION_MANUALLY_DEACTIVATED", deactivated)
        }

        fun stop() {
            Preferences.setPreference(SlitteApp.appContext, "PREF_BEACON_SCAN_RUNNING", false)
            Log.i(TAG, "Beacon scan stopped")
        }

        private fun request(activity: ComponentActivity, permissions: List<String>, onResult: () -> Unit) {
            // lateinit lets the result callback reach its own launcher and unregister it after its
            // single result; a launcher registered without a lifecycle stays in the registry until
            // unregistered.
            lateinit var launcher: ActivityResultLauncher<Array<String>>
            launcher = activity.activityResultRegistry.register(
                "beacon_location_permissions",
                ActivityResultContracts.RequestMultiplePermissions()
            ) {
                launcher.unregister()
                onResult()
            }
            // onResult rereads the grants through missingPermissions instead of using the result
            // map.
            launcher.launch(permissions.toTypedArray())
        }

        private fun requiredPermissions(): List<String> {
            val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
            // Background location is a separate permission from API 29 (Q).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions += BACKGROUND_LOCATION
            }
            // Bluetooth scan and connect are runtime permissions from API 31 (S); earlier levels
            // need only location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions += Manifest.permission.BLUETOOTH_SCAN
                permissions += Manifest.permission.BLUETOOTH_CONNECT
            }
            return permissions
        }

        private fun missingPermissions(context: Context): List<String> =
            requiredPermissions().filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
    }
}
