package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

class ChaynsBleDevicesFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            BLE_BEACON_SEARCH to this::bleBeaconSearch,
            BLE_DEVICES to this::bleDevices
    )

    /** "start" false stops the search. */
    fun bleBeaconSearch(params: JsonObject, answer: (Any?) -> Unit) {
        webView.startBleBeaconSearch(params.optBoolean("start") ?: true, { result -> answer(result) },
                params.optInt("callbackIndex"), params.optString("airdentifyKey"))
    }

    fun bleDevices(params: JsonObject, answer: (Any?) -> Unit) {
        webView.getBleDevices({ result -> answer(result) }, params.optInt("callbackIndex"))
    }

    companion object {
        const val BLE_BEACON_SEARCH = 235
        const val BLE_DEVICES = 236
    }
}
