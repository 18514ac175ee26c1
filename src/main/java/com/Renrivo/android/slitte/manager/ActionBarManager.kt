/*
 * Reads actionBarSize from the theme, converts it to px, then divides by density to give dp. It
 * returns 0 when there is no activity, no visible bar or no such attribute.
 */
package com.Renrivo.android.slitte.manager

import android.util.TypedValue
import com.Renrivo.android.slitte.SlitteActivity
import kotlin.math.roundToInt

object ActionBarManager {

    /**
     * Height of the main screen's action bar in CSS px (dp), 0 while it has none.
     */
    fun getActionBarHeightForWebView(): Int {
        val activity = SlitteActivity.getInstance() ?: return 0
        if (activity.supportActionBar?.isShowing != true) {
            return 0
        }
        val value = TypedValue()
        if (!activity.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return 0
        }
        val metrics = activity.resources.displayMetrics
        // At density 2.625, 56 dp gives 147 px, and 147 / 2.625 = 56.
        return (TypedValue.complexToDimensionPixelSize(value.data, metrics) / metrics.density).roundToInt()
    }
}
