/*
 * FrameLayout whose changeVisibility calls the visibility setter only when the new value differs
 * from the current one.
 */
package com.Renrivo.android.slitte.hotcards

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Bar of hot cards at the bottom of the main screen; the activity keeps the location content
 * clear of its height while it is visible.
 */
class HotCardsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    fun changeVisibility(visibility: Int) {
        if (this.visibility != visibility) {
            this.visibility = visibility
        }
    }
}
