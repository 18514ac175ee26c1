package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

class ChaynsNetworkFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            NETWORK_LISTENER to this::networkListener
    )

    fun networkListener(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.NETWORK_LISTENER, params, answer)
    }

    companion object {
        const val NETWORK_LISTENER = 240
    }
}
