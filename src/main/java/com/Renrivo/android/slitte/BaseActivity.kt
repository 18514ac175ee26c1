/*
 * Base activity that lazily creates a Facebook SDK callback manager and forwards every activity
 * result to it after the platform handling, so results of logins started from subclasses reach the
 * callbacks registered there.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager

open class BaseActivity : Activity() {

    private val facebookCallbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

    fun getCallbackManager(): CallbackManager = facebookCallbackManager

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
