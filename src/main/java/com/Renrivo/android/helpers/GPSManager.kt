/*
 * Keeps at most one location subscription, feeding one callback at a time. startLiveLocationData
 * cancels any earlier subscription, then checks the permission, the LocationManager and an enabled
 * provider, and registers a listener on the main looper. Only a successful registration stores the
 * listener and callback, which stopLiveLocationData later uses to unregister and clear. Each fix
 * goes through onLocation, which saves the coordinates as text preferences before answering the
 * callback.
 */
package com.Renrivo.android.helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.tobit.javaLogger.Log

/**
 * Live location updates for the page. Each fix is answered to the callback as a small map
 * (latitude, longitude, accuracy, speed) and kept as PREF_LOCATION_LAT / PREF_LOCATION_LONG.
 */
object GPSManager {
    private const val TAG = "GPSManager"
    /**
     * Minimum interval between updates in ms; together with a minimum distance of 0, updates are
     * requested at most about once a second, whatever the movement.
     */
    private const val MIN_TIME_MS = 1000L

    private var callback: IValueCallback<Any?>? = null
    private var listener: LocationListener? = null

    fun startLiveLocationData(callback: IValueCallback<*>) {
        // Stopping first means a second start replaces the earlier subscription instead of leaving
        // two listeners feeding the one shared callback field.
        stopLiveLocationData()
        val context = SlitteApp.appContext ?: return
        if (!hasLocationPermission(context)) {
            Log.w(TAG, "startLiveLocationData: location permission missing")
            return
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager == null) {
            Log.w(TAG, "startLiveLocationData: no LocationManager")
            return
        }
        val enabled = locationManager.getProviders(true)
        // Picks the first enabled provider in the order GPS, network, passive.
        val provider = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        ).firstOrNull { it in enabled }
        if (provider == null) {
            Log.w(TAG, "startLiveLocationData: no location provider enabled")
            return
        }

        // The callback is stored under one type so that onLocation can hand it a map; the cast is
        // unchecked and does not fail at run time.
        @Suppress("UNCHECKED_CAST")
        val valueCallback = callback as IValueCallback<Any?>
        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                onLocation(location)
            }
        }
        try {
            // Updates are delivered on the main looper, so this listener runs onLocation on the
            // main thread.
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0f, locationListener, Looper.getMainLooper())
            this.callback = valueCallback
            this.listener = locationListener
            Log.v(TAG, "startLiveLocationData via $provider")
        } catch (e: SecurityException) {
            Log.e(TAG, e, "requestLocationUpdates failed")
        }
    }

    fun stopLiveLocationData() {
        val locationListener = listener ?: return
        val locationManager =
            SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        locationManager?.removeUpdates(locationListener)
        listener = null
        callback = null
        Log.v(TAG, "stopLiveLocationData")
    }

    private fun onLocation(location: Location) {
        // The coordinates are stored before the callback is answered, so a fix is saved even when
        // no callback is set.
        Preferences.setPreference(SlitteApp.appContext, "PREF_LOCATION_LAT", location.latitude.toString())
        Preferences.setPreference(SlitteApp.appContext, "PREF_LOCATION_LONG", location.longitude.toString())
        val payload = hashMapOf<String, Any>(
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "accuracy" to location.accuracy,
            "speed" to location.speed
        )
        // With a null callback, for example after a stop, the fix is stored but not answered.
        callback?.callback(payload)
    }

    /**
     * Either fine or coarse permission is enough to start.
     */
    private fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
