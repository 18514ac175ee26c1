/*
 * A lazily built singleton holding at most one WebDialog, a weak reference to the activity it was
 * built for, and the id for the next one. createWebDialog checks WebDialog.canLoadWebDialog, then
 * gets the dialog through getDialogFor; the other methods act only on an existing or shown dialog
 * and otherwise do nothing or return false.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.gson.JsonObject
import com.tobit.javaLogger.Log
import java.lang.ref.WeakReference

/**
 * Owns the app's one [WebDialog]. The dialog is kept and reused while dialogs are opened from the
 * same activity; another activity gets a new one.
 */
class WebDialogWrapper private constructor() {

    private var webDialog: WebDialog? = null
    /**
     * Weak, so the wrapper does not keep the activity alive; once it is collected, get() is null
     * and the next createWebDialog builds a new dialog.
     */
    private var dialogActivity: WeakReference<Activity>? = null
    private var nextDialogId = 1

    @Synchronized
    fun createWebDialog(
        activity: Activity,
        callback: Callback<JsonObject>,
        showTappBar: Boolean,
        blur: Boolean,
        fixOrientation: Boolean,
        dialogServerUrl: String?,
        dialogContent: Any?,
        postMessageCallback: Callback<String>?,
        qrCode: String?,
        onDialogLoaded: (() -> Unit)? = null
    ) {
        if (!WebDialog.canLoadWebDialog()) {
            Log.w(TAG, "Web dialog not loaded: offline and never loaded before")
            // The caller still gets an answer, an object whose buttonType is -1.0, and no dialog
            // opens.
            callback.callback(JsonObject().apply { addProperty("buttonType", -1.0) })
            return
        }
        val dialog = getDialogFor(activity)
        dialog.createWebDialog(activity, callback, showTappBar, blur, fixOrientation, dialogServerUrl,
                dialogContent, postMessageCallback, qrCode, onDialogLoaded)
    }

    fun isWebDialogShown(): Boolean = webDialog?.isWebDialogShown() == true

    fun setDOMReady() {
        webDialog?.setDOMReady()
    }

    /**
     * Fires and removes the callback [key] of the shown dialog's page and closes the scanner.
     * Returns false when no dialog is shown or its page has no such callback.
     */
    fun executeCallbackAndCloseScanner(key: ChaynsWebViewCallback, value: Any?): Boolean {
        val calls = shownDialogCalls() ?: return false
        if (!calls.hasCallback(key)) {
            return false
        }
        // The callback runs before the key is removed, so it fires once and is gone afterwards.
        calls.getCallback(key)?.callback(value)
        calls.removeCallback(key)
        // Without a SlitteActivity instance the scanner is left alone and true is still returned.
        SlitteActivity.getInstance()?.closeSlidingQRScanner()
        return true
    }

    /**
     * Unlike executeCallbackAndCloseScanner, the callback stays registered and may fire again.
     */
    fun executeCallbackIfDialogIsShown(key: ChaynsWebViewCallback, value: Any?) {
        val calls = shownDialogCalls() ?: return
        if (calls.hasCallback(key)) {
            calls.getCallback(key)?.callback(value)
        }
    }

    fun dismissWebViewDialogIfExists(result: Any?, keepOpened: Boolean) {
        val dialog = webDialog ?: return
        if (!dialog.isDismissedOrResetted()) {
            dialog.dismissWebViewDialog(result, keepOpened)
        }
    }

    private fun shownDialogCalls(): IChaynsWebView? {
        val dialog = webDialog ?: return null
        if (!dialog.isWebDialogShown()) {
            return null
        }
        return dialog.webViewDialog?.chaynsWebView
    }

    private fun getDialogFor(activity: Activity): WebDialog {
        val current = webDialog
        // Identity check: an activity recreated after a rotation is a new instance and gets a new
        // dialog.
        if (current != null && dialogActivity?.get() === activity) {
            return current
        }
        if (current != null) {
            // the old dialog belongs to another activity: answer its caller and drop it
            current.returnDefaultValue()
            current.resetWebDialogs()
            // TolerantBus ignores this if the dialog was never registered.
            EventBus.getInstance().unregister(current)
        }
        val dialog = WebDialog(nextDialogId++, R.layout.web_dialog)
        webDialog = dialog
        dialogActivity = WeakReference(activity)
        return dialog
    }

    companion object {
        private const val TAG = "WebDialogWrapper"

        /**
         * by lazy is synchronized by default, so concurrent first calls still share one instance.
         */
        private val wrapper by lazy { WebDialogWrapper() }

        fun getInstance(): WebDialogWrapper? = wrapper
    }
}
