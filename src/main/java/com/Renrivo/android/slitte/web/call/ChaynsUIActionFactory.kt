package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

class ChaynsUIActionFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            SHOW_FAB to this::showFabButton,
            HIDE_FAB to this::hideFabButton,
            SHOW_HOT_CARDS to this::setShowHotCards,
            ERROR_LISTENER to this::addErrorListener
    )

    /** Each click on the button answers the call (with no value). */
    fun showFabButton(params: JsonObject, answer: (Any?) -> Unit) {
        val progress = Gson().fromJson(params.get("progress"), UpdateFloatingActionButtonCall.Progress::class.java)
        val positionName = params.optString("position")
        val position = UpdateFloatingActionButtonCall.FAB_POSITION.values().firstOrNull { it.name.equals(positionName, ignoreCase = true) }
                ?: UpdateFloatingActionButtonCall.FAB_POSITION.RIGHT
        webView.showFabButton(
                params.optString("text"),
                params.optInt("textSize") ?: 0,
                params.optString("icon"),
                params.optString("color"),
                params.optString("iconColor"),
                progress,
                position,
                params.optInt("animationTimeout") ?: 0,
                ICallback { answer(null) },
                params.optString("count"))
    }

    fun hideFabButton(params: JsonObject, answer: (Any?) -> Unit) {
        webView.hideFabButton()
    }

    fun setShowHotCards(params: JsonObject, answer: (Any?) -> Unit) {
        webView.setShowHotCards(params.optBoolean("show") ?: false)
    }

    /** Answers each script error of the page, under the listener's "address". */
    fun addErrorListener(params: JsonObject, answer: (Any?) -> Unit) {
        webView.addErrorListener(params.optString("address")) { error -> answer(error) }
    }

    companion object {
        const val SHOW_FAB = 290
        const val HIDE_FAB = 291
        const val SHOW_HOT_CARDS = 292
        const val ERROR_LISTENER = 293
    }
}
