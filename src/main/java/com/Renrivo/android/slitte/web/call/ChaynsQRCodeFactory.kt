package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

class ChaynsQRCodeFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            QR_CODE to this::qrCode,
            QR_CODE_ADVANCED to this::qrCodeAdvanced
    )

    fun qrCode(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.QR_CODE, params, answer)
    }

    fun qrCodeAdvanced(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, params, answer)
    }

    companion object {
        const val QR_CODE = 210
        const val QR_CODE_ADVANCED = 211
    }
}
