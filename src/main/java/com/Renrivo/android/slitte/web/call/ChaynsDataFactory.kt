package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.data.model.GlobalInformation
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

class ChaynsDataFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            GLOBAL_DATA to this::globalData,
            DAVID_SERVER_CHANGE to this::davidServerChange
    )

    fun globalData(params: JsonObject, answer: (Any?) -> Unit) {
        answer(GlobalInformation(webView.tab))
    }

    fun davidServerChange(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE, params, answer)
    }

    companion object {
        const val GLOBAL_DATA = 270
        const val DAVID_SERVER_CHANGE = 271
    }
}
