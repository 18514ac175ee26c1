package com.Renrivo.android.slitte

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager

open class BaseFragmentActivity : AppCompatActivity() {

    private val facebookCallbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }
    private var html5VideoContainer: FrameLayout? = null

    fun getCallbackManager(): CallbackManager = facebookCallbackManager

    /**
     * Full-screen container for HTML5 videos, laid over the content view on first use and
     * kept hidden until a video is shown in it. Null while the activity has no content view.
     */
    fun getHTML5VideoContainer(): FrameLayout? {
        html5VideoContainer?.let { return it }

        val content = findViewById<ViewGroup>(android.R.id.content) ?: return null
        val container = FrameLayout(this)
        container.setBackgroundColor(Color.BLACK)
        container.visibility = View.GONE
        content.addView(
            container,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        html5VideoContainer = container
        return container
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    interface IActivityResult
}
