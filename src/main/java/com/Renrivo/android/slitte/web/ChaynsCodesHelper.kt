/*
 * Pushes scanned codes into a page in two steps: prepareCodesAPI defines the script API, then each
 * forwardChaynsCode call hands the code to receive, which also dispatches a chaynsCode DOM event;
 * both skip a finishing activity.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.tobit.javaLogger.Log

/**
 * Bridge between the code scanner and the page: the page gets a small codes API
 * (`window.chaynsCodes`) whose listeners receive every scanned code.
 */
object ChaynsCodesHelper {
    private const val TAG = "ChaynsCodesHelper"

    /** Defines the API once per page; a second injection leaves the registered listeners alone. */
    private const val CODES_API_JS = "(function(){if(window.chaynsCodes){return;}var l=[];" +
            "window.chaynsCodes={addListener:function(f){l.push(f);}," +
            "removeListener:function(f){l=l.filter(function(x){return x!==f;});}," +
            "receive:function(c){l.forEach(function(f){try{f(c);}catch(e){console.error(e);}});" +
            "window.dispatchEvent(new CustomEvent('chaynsCode',{detail:c}));}};})();"

    fun prepareCodesAPI(context: Context, webView: IChaynsWebView) {
        if ((context as? Activity)?.isFinishing == true) {
            return
        }
        Log.v(TAG, "prepareCodesAPI")
        runOnMain { webView.evaluateJavascript(CODES_API_JS, null) }
    }

    fun forwardChaynsCode(context: Context, webView: IChaynsWebView, code: Any) {
        if ((context as? Activity)?.isFinishing == true) {
            Log.w(TAG, "Code not forwarded: activity is finishing")
            return
        }
        // The Gson output is inserted as a JavaScript literal: a String code such as ABC arrives
        // as "ABC", a map arrives as an object.
        val json = Gson().toJson(code)
        Log.v(TAG, "forwardChaynsCode $json")
        // The guard turns the call into a no-op on a page where the API was never prepared.
        runOnMain { webView.evaluateJavascript("window.chaynsCodes&&window.chaynsCodes.receive($json);", null) }
    }

    private fun runOnMain(block: () -> Unit) {
        // Runs at once when already on the main thread and posts to it otherwise, so the script is
        // always evaluated there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post { block() }
        }
    }
}
