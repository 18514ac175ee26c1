/*
 * Publishes the most recently created instance through a companion field so other code can reach
 * it, and records whether that instance is between onResume and onPause.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.os.Bundle
import com.tobit.javaLogger.Log

/**
 * Screen of a chat thread. While it is shown, its configuration decides the app's night mode
 * (SlitteApp.isDarkModeOn), so it publishes itself and its visibility.
 */
class IntercomThreadActivity : Activity() {

    var isShown = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "onCreate")
        current = this
    }

    override fun onResume() {
        super.onResume()
        isShown = true
    }

    override fun onPause() {
        isShown = false
        super.onPause()
    }

    override fun onDestroy() {
        Log.v(TAG, "onDestroy")
        // A newer instance may already have replaced current, so the field is cleared only while
        // it still points here; otherwise the newer instance would become unreachable.
        if (current === this) {
            current = null
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "IntercomThreadActivity"
        private var current: IntercomThreadActivity? = null

        @JvmStatic
        fun getInstance(): IntercomThreadActivity? = current
    }
}
