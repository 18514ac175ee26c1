/*
 * Robolectric tests of ChaynsLocationWebView.tryGoBack: each web view gets a scripted history
 * whose last entry is the current page, and the tests check that going back skips the current
 * page's address without its query and stops without moving when the entry it would reach is
 * about:blank.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChaynsLocationWebViewBackTest {

    private fun webViewWith(vararg history: String) =
        ChaynsLocationWebView(Robolectric.buildActivity(Activity::class.java).setup().get())
            .also { wv -> history.forEach { shadowOf(wv).pushEntryToHistory(it) } }

    @Test
    fun backSkipsTheCurrentPageWithoutQueryAndStopsAtBlank() {
        // From b?x=1 the entry b is the same page without its query, so it is skipped and a is
        // reached.
        val wv = webViewWith("https://s.example/a", "https://s.example/b", "https://s.example/b?x=1")
        assertTrue(wv.tryGoBack(true))
        assertEquals("https://s.example/a", wv.url)

        val blank = webViewWith("about:blank", "https://s.example/b", "https://s.example/b?x=1")
        // The entry before b is about:blank, so the result is false and the view stays on b?x=1.
        assertFalse(blank.tryGoBack(true))
        assertEquals("https://s.example/b?x=1", blank.url)

        // A single entry leaves nowhere to go back to.
        assertFalse(webViewWith("https://s.example/a").tryGoBack())
    }
}
