/*
 * Answers on OkHttp's background thread: only setupWebView is posted to the main looper, while
 * showWebDialog, resetWebDialogs and the stored eTag are used directly from that thread.
 */
package com.Renrivo.android.slitte.web

import android.os.Handler
import android.os.Looper
import com.tobit.javaLogger.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Answer to the HEAD request for the dialog script. A new dialog window ([isSetup]) stores the
 * ETag and is set up; a reused one is shown again while the ETag is unchanged and rebuilt when the
 * script changed.
 */
class ETagCallback(private val isSetup: Boolean, private val webDialog: WebDialog) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.w(TAG, e, "ETag request failed")
        // A failed request counts as unchanged: a new window is set up anyway and a reused one is
        // shown again.
        if (isSetup) {
            setupOnMainThread()
        } else {
            webDialog.showWebDialog()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val eTag = it.header("ETag")
            when {
                isSetup -> {
                    webDialog.eTag = eTag
                    setupOnMainThread()
                }
                // A missing ETag header also counts as unchanged. Example: stored "a1" with header
                // "a1" or none shows the dialog; header "b2" rebuilds it.
                eTag == null || eTag == webDialog.eTag -> webDialog.showWebDialog()
                else -> {
                    Log.v(TAG, "Dialog script changed, rebuilding the web dialog")
                    webDialog.eTag = eTag
                    webDialog.resetWebDialogs()
                    setupOnMainThread()
                }
            }
        }
    }

    private fun setupOnMainThread() {
        Handler(Looper.getMainLooper()).post { webDialog.setupWebView() }
    }

    companion object {
        private const val TAG = "ETagCallback"
    }
}
