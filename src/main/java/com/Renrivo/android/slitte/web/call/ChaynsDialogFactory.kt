package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.gson.JsonObject
import com.tobit.javaLogger.Log
import kotlin.reflect.KFunction

class ChaynsDialogFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            DIALOG to this::dialog,
            ALERT_DIALOG to this::alertDialog,
            DIALOG_RESULT to this::dialogResult
    )

    fun dialog(params: JsonObject, answer: (Any?) -> Unit) {
        showDialog(DIALOG, params, answer)
    }

    fun alertDialog(params: JsonObject, answer: (Any?) -> Unit) {
        showDialog(ALERT_DIALOG, params, answer)
    }

    /**
     * Sent by the dialog's own page when a button is pressed: closes the shown dialog and hands
     * the params (e.g. `{"buttonType": 1}`) to the call that opened it as its result.
     */
    fun dialogResult(params: JsonObject, answer: (Any?) -> Unit) {
        WebDialogWrapper.getInstance()?.dismissWebViewDialogIfExists(params, false)
    }

    /** The dialog page gets the call as `{"callType": id, ...params}`; its result answers the call. */
    private fun showDialog(callType: Int, params: JsonObject, answer: (Any?) -> Unit) {
        val content = params.deepCopy()
        content.addProperty("callType", callType)
        val wrapper = WebDialogWrapper.getInstance()
        if (wrapper == null) {
            Log.w(TAG, "No dialog wrapper for call $callType")
            return
        }
        wrapper.createWebDialog(webView.activity, Callback<JsonObject> { result -> answer(result) },
                false, false, false, null, content, null, null)
    }

    companion object {
        private const val TAG = "ChaynsDialogFactory"
        const val DIALOG = 174
        const val ALERT_DIALOG = 178
        const val DIALOG_RESULT = 179
    }
}
