/*
 * Reads display sizes through WindowManager's default display, a deprecated API, hence the
 * suppressed warnings. Each property looks up the display and measures it anew on every access, so
 * the values follow rotation and nothing is cached.
 */
package com.Renrivo.android.helpers

import android.content.Context
import android.graphics.Point
import android.util.DisplayMetrics
import android.util.Size
import android.view.Display
import android.view.WindowManager

@Suppress("DEPRECATION")
class DisplayHelper(private val context: Context) {

    private val display: Display
        get() = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

    /** Usable display size in px (without system decorations). */
    val size: Point
        get() = Point().also { display.getSize(it) }

    /** Full display size in px. */
    val realSize: Point
        get() = Point().also { display.getRealSize(it) }

    /** Width and height of the display metrics in px. */
    val dimensions: Size
        get() {
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            return Size(metrics.widthPixels, metrics.heightPixels)
        }
}
