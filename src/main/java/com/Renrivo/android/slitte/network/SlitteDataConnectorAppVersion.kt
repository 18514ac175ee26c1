package com.Renrivo.android.slitte.network

import com.Renrivo.android.slitte.BuildConfig

/**
 * Provides the app version code used by [SlitteDataConnector].
 */
object SlitteDataConnectorAppVersion : () -> Int {
    override fun invoke(): Int = BuildConfig.VERSION_CODE
}
