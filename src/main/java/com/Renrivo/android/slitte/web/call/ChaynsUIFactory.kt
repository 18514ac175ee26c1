package com.Renrivo.android.slitte.web.call

import android.graphics.Color
import android.view.View
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

/** UI calls of the host web view; the back and refresh calls exist for tapp web views, the design call for the location web view. */
class ChaynsUIFactory(private val webView: IChaynsWebView, private val webviewType: WebviewType) : ChaynsCallFactory {

    enum class WebviewType {
        MAIN_WEBVIEW,
        CHAYNSLOCATION_WEBVIEW
    }

    override fun initFactory(): Map<Int, KFunction<*>> {
        val calls = mutableMapOf<Int, KFunction<*>>(
                BACKGROUND_COLOR to this::setBackgroundColor,
                OVER_SCROLL to this::setOverScroll,
                CLOSE_INTERNAL to this::closeInternal,
                CLOSE_COMMUNICATION_VIEW to this::closeCommunicationView
        )
        when (webviewType) {
            WebviewType.MAIN_WEBVIEW -> {
                calls[BACK_BUTTON] = this::backButton
                calls[DISABLE_BACK_NAVIGATION] = this::disableBackNavigation
                calls[REFRESH_REQUESTED] = this::refreshRequested
            }
            WebviewType.CHAYNSLOCATION_WEBVIEW -> calls[DESIGN_SETTING_CHANGE] = this::designSettingChange
        }
        return calls
    }

    /** "color" is a colour string such as "#RRGGBB". */
    fun setBackgroundColor(params: JsonObject, answer: (Any?) -> Unit) {
        val color = Color.parseColor(params.optString("color"))
        webView.post { webView.setBackgroundColor(color) }
    }

    fun setOverScroll(params: JsonObject, answer: (Any?) -> Unit) {
        val mode = if (params.optBoolean("enabled") == true) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
        webView.post { webView.setOverScrollMode(mode) }
    }

    fun closeInternal(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.CLOSE_INTERNAL, params, answer)
    }

    fun closeCommunicationView(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW, params, answer)
    }

    fun backButton(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.BACK_BUTTON, params, answer)
    }

    fun disableBackNavigation(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION, params, answer)
    }

    fun refreshRequested(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.REFRESH_REQUESTED, params, answer)
    }

    fun designSettingChange(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE, params, answer)
    }

    companion object {
        const val BACKGROUND_COLOR = 300
        const val OVER_SCROLL = 301
        const val CLOSE_INTERNAL = 302
        const val CLOSE_COMMUNICATION_VIEW = 303
        const val BACK_BUTTON = 304
        const val DISABLE_BACK_NAVIGATION = 305
        const val REFRESH_REQUESTED = 306
        const val DESIGN_SETTING_CHANGE = 307
    }
}
