package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

class ChaynsBluetoothFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            BLUETOOTH_ENABLED to this::bluetoothEnabled
    )

    fun bluetoothEnabled(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED, params, answer)
    }

    companion object {
        const val BLUETOOTH_ENABLED = 230
    }
}
