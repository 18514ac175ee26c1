package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

class ChaynsTappFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            TAPP_ACTION_CALLBACK to this::setTappActionCallback,
            ACTION_CALLBACK to this::setActionCallback,
            TAPP_VISIBILITY to this::tappVisibility,
            DOM_READY to this::setDOMReady
    )

    fun setTappActionCallback(params: JsonObject, answer: (Any?) -> Unit) {
        webView.setTappActionCallback { action -> answer(action) }
    }

    /** "type" is the name of a SetActionCallbackCall.ActionTypes constant, e.g. "MAIL". */
    fun setActionCallback(params: JsonObject, answer: (Any?) -> Unit) {
        val actionType = SetActionCallbackCall.ActionTypes.valueOf(params.optString("type") ?: "")
        webView.setActionCallback({ action -> answer(action) }, actionType)
    }

    fun tappVisibility(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED, params, answer)
    }

    fun setDOMReady(params: JsonObject, answer: (Any?) -> Unit) {
        webView.post { webView.setDOMReady() }
    }

    companion object {
        const val TAPP_ACTION_CALLBACK = 280
        const val ACTION_CALLBACK = 281
        const val TAPP_VISIBILITY = 282
        const val DOM_READY = 283
    }
}
