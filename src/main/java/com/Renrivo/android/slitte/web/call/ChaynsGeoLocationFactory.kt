package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

class ChaynsGeoLocationFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            GEO_LOCATION to this::geoLocation
    )

    /** Answers every live location; `"remove": true` stops the updates. */
    fun geoLocation(params: JsonObject, answer: (Any?) -> Unit) {
        if (params.optBoolean("remove") == true) {
            webView.stopLiveGeoLocation()
            webView.removeCallback(ChaynsWebViewCallback.GEO_LOCATION)
        } else {
            webView.setCallback(ChaynsWebViewCallback.GEO_LOCATION, IValueCallback<Any?> { value -> answer(value) })
            webView.startLiveGeoLocation()
        }
    }

    companion object {
        const val GEO_LOCATION = 260
    }
}
