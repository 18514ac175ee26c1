/*
 * Wraps an AlertDialog whose buttons pass the wrapper back to their click handlers. The Builder
 * collects a message and buttons; build renders the message from HTML and maps the buttons onto
 * the dialog's positive, negative and neutral slots.
 */
package com.Renrivo.android.helpers

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import androidx.core.text.HtmlCompat

/** Native alert showing an HTML message (e.g. `<br>` line breaks) with up to three buttons. */
class NativeDialog private constructor(private val dialog: AlertDialog) {

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    class Builder(private val activity: Activity) {
        private var message: String = ""
        private val buttons = ArrayList<Pair<String, (NativeDialog) -> Unit>>()

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        /** Buttons are placed as positive, negative, neutral in the order they are added. */
        fun addButton(text: String, onClick: (NativeDialog) -> Unit): Builder {
            buttons.add(text to onClick)
            return this
        }

        fun build(): NativeDialog {
            // lateinit lets the click lambdas capture the wrapper before it exists; it is assigned
            // before build returns, so a click always finds it set.
            lateinit var nativeDialog: NativeDialog
            val alertDialog = AlertDialog.Builder(activity)
                .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .create()
            val whichButtons = intArrayOf(
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL
            )
            // Only three slots exist, so any buttons after the third are dropped without notice.
            buttons.take(whichButtons.size).forEachIndexed { index, (text, onClick) ->
                alertDialog.setButton(whichButtons[index], text) { _, _ -> onClick(nativeDialog) }
            }
            nativeDialog = NativeDialog(alertDialog)
            return nativeDialog
        }
    }
}
