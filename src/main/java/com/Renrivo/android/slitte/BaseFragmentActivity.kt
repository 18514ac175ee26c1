/*
 * Base AppCompat activity that adds three shared services. It keeps a lazily created Facebook
 * callback manager that is fed every activity result, and a keyboard watcher that posts an event
 * on the EventBus whenever the soft keyboard appears or disappears. It also offers a full-screen
 * container for HTML5 video that is added on first use. The watcher is installed in onPostCreate,
 * after the subclass has set its content view.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.facebook.CallbackManager

open class BaseFragmentActivity : AppCompatActivity() {

    private val facebookCallbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }
    private var html5VideoContainer: FrameLayout? = null

    /**
     * Holds the last reported keyboard state; an event is posted only when it changes, not on
     * every layout pass.
     */
    private var keyboardShown = false

    fun getCallbackManager(): CallbackManager = facebookCallbackManager

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The soft keyboard shrinks the visible frame: its height goes out as OnShowKeyboardEvent
        // whenever it opens or closes.
        val root = window.decorView
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect()
            root.getWindowVisibleDisplayFrame(visible)
            // The keyboard height is the part of the root view below the visible frame.
            val keyboardHeight = root.height - visible.bottom
            // A height over 15% of the root counts as a keyboard: a 2000 px root with a visible
            // bottom of 1200 gives 800 px, above the 300 px threshold.
            val shown = keyboardHeight > root.height * 0.15
            if (shown != keyboardShown) {
                keyboardShown = shown
                EventBus.getInstance().post(OnShowKeyboardEvent(shown, if (shown) keyboardHeight else 0))
            }
        }
    }

    /**
     * Full-screen container for HTML5 videos, laid over the content view on first use and
     * kept hidden until a video is shown in it. Null while the activity has no content view.
     */
    fun getHTML5VideoContainer(): FrameLayout? {
        html5VideoContainer?.let { return it }

        // Without a content view nothing is created or cached, so a later call can try again.
        val content = findViewById<ViewGroup>(android.R.id.content) ?: return null
        val container = FrameLayout(this)
        container.setBackgroundColor(Color.BLACK)
        container.visibility = View.GONE
        // Added as the last child, the container is drawn above the existing content.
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
