package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

class ChaynsNFCFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            NFC_RFID to this::nfcRfid,
            NFC_RECOGNITION to this::nfcRecognition,
            NFC_SILENT_DISCONNECT to this::nfcSilentDisconnect
    )

    fun nfcRfid(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.NFC_RFID, params, answer)
    }

    /** Optional "interval" and "vibrate" set how cards are recognised. */
    fun nfcRecognition(params: JsonObject, answer: (Any?) -> Unit) {
        params.optInt("interval")?.let { webView.setNFCRecognitionInterval(it) }
        params.optBoolean("vibrate")?.let { webView.setNFCRecognitionVibrate(it) }
        webView.registerCallback(ChaynsWebViewCallback.NFC_RECOGNITION, params, answer)
    }

    /** "silentDisconnectCallback" is the script run on the tapp's next reload after a card was removed. */
    fun nfcSilentDisconnect(params: JsonObject, answer: (Any?) -> Unit) {
        webView.setNFCSilentDisconnectCallback(params.optString("silentDisconnectCallback"))
    }

    companion object {
        const val NFC_RFID = 220
        const val NFC_RECOGNITION = 221
        const val NFC_SILENT_DISCONNECT = 222
    }
}
