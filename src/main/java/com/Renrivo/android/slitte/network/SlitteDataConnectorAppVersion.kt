package com.Renrivo.android.slitte.network

/**
 * Provides the app version code used by [SlitteDataConnector].
 */
object SlitteDataConnectorAppVersion : () -> Int {

    /**
     * Fixed value with no lookup, so it changes only when edited here.
     */
    override fun invoke(): Int = 7018
}
