package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

class ChaynsDeviceFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            KEEP_SCREEN_ON to this::setKeepScreenOn,
            REQUEST_PERMISSION to this::requestPermission,
            SPEECH_TO_TEXT to this::speechToText,
            FILE_CHOOSER to this::fileChooser
    )

    fun setKeepScreenOn(params: JsonObject, answer: (Any?) -> Unit) {
        webView.setKeepScreenOn(params.optBoolean("enabled") ?: false)
    }

    fun requestPermission(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.REQUEST_PERMISSION, params, answer)
    }

    fun speechToText(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT, params, answer)
    }

    /** "serverUrl" is where the chosen file is uploaded; the upload result answers the call. */
    fun fileChooser(params: JsonObject, answer: (Any?) -> Unit) {
        webView.setFileUploadServerUrl(params.optString("serverUrl"))
        webView.registerCallback(ChaynsWebViewCallback.FILE_CHOOSER, params, answer)
    }

    companion object {
        const val KEEP_SCREEN_ON = 250
        const val REQUEST_PERMISSION = 251
        const val SPEECH_TO_TEXT = 252
        const val FILE_CHOOSER = 253
    }
}
