/*
 * Reports whether the active network is connected, using the deprecated NetworkInfo API; a missing
 * app context, service or active network all count as offline.
 */
package com.Renrivo.android.helpers

import android.content.Context
import android.net.ConnectivityManager
import com.Renrivo.android.slitte.SlitteApp

object NetworkUtils {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            SlitteApp.appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return false
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
