/*
 * Robolectric tests for WebDialogWrapper and its WebDialog, checked against a FixedHostsServer
 * that answers the dialog's ETag request. open enqueues the ETag answer, triggers the dialog and
 * polls the main looper until a new page exists or the old page got the content, because the
 * answer arrives on an OkHttp thread. Tests then finish the page and mark DOM ready to see when
 * the page is reused or rebuilt, how messages and results reach the caller, and how back closes
 * the dialog.
 */
package com.Renrivo.android.slitte.web

import android.os.Looper
import android.view.View
import com.Renrivo.android.FixedHostsServer
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebDialogWrapperTest {

    /**
     * Serves requests for resources.example, the host the dialog URL must use.
     */
    private val server = FixedHostsServer("resources.example")
    private val results = mutableListOf<JsonObject>()
    private val messages = mutableListOf<String>()
    private lateinit var activity: SlitteActivity
    private val wrapper get() = WebDialogWrapper.getInstance()!!
    /**
     * webDialog is private, read by reflection to reach the current dialog and its page.
     */
    private val field = WebDialogWrapper::class.java.getDeclaredField("webDialog").apply { isAccessible = true }
    private val dialog get() = field.get(wrapper) as WebDialog

    @Before
    fun setUp() {
        // the process-wide wrapper gives each new activity a new dialog
        activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    /** Opens a dialog whose ETag request gets [eTag] (null: the request fails); waits for its page. */
    private fun open(content: String, eTag: String? = "\"v1\"", run: () -> Unit = {
        wrapper.createWebDialog(activity, Callback { results.add(it) }, false, false, false, null, mapOf("text" to content), Callback { messages.add(it) }, null)
    }): ChaynsWebView {
        val old = (field.get(wrapper) as WebDialog?)?.webViewDialog
        // A null eTag makes the server drop the connection after the request, so the ETag fetch
        // fails.
        server.enqueue(if (eTag == null) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else MockResponse().setHeader("ETag", eTag))
        run()
        // the ETag answer comes on an OkHttp thread: wait for a new page or the content sent to the old one
        val end = System.currentTimeMillis() + 10_000
        // The loop ends once a page exists that is not the old one, or the old page was sent this
        // content as a JSON string, or ten seconds have passed.
        while (System.currentTimeMillis() < end && dialog.webViewDialog.let { it == null || it === old && js(it)?.contains("\"$content\"") != true })
            // Sleeping gives the OkHttp thread time to answer; idling runs what it posted to the
            // main thread.
            Thread.sleep(20).also { shadowOf(Looper.getMainLooper()).idle() }
        return dialog.webViewDialog!!
    }

    private fun finishPage(webView: ChaynsWebView) {
        // Reports the last loaded URL as finished, as the platform would after a load.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun js(webView: ChaynsWebView): String? = shadowOf(webView).lastEvaluatedJavascript

    @Test
    fun missingBrowserDialogIsShownAndResultsReachTheCaller() {
        // Empty content, with a run that opens the missing-browser dialog instead of calling
        // createWebDialog.
        val webView = open("", run = { SlitteApp.displayMissingBrowserDialog(activity) })
        val url = shadowOf(webView).lastLoadedUrl
        // The regex fixes the order of the query parameters as well as their values.
        assertTrue(url, url.matches(Regex("https://resources\\.example/API/v3\\.1/dialog\\?colormode=0&color=[0-9A-F]{6}&colorscheme=\\d+" +
                "&os=Android&displaysize=\\d+&lang=en&fontid=0&siteId=12345-67890&AppVersion=7018&dialogId=\\d+")))
        assertEquals(null, shadowOf(webView).lastAdditionalHttpHeaders["Authorization"])
        finishPage(webView)
        // Once the page has finished, the queued call reaches it through
        // window.dialog.receiveAppCall.
        assertTrue(js(webView), js(webView)!!.matches(Regex("window\\.dialog\\.receiveAppCall\\(\\{\"callType\":178,.*\"buttonType\":1}]}\\);")))
        // The dialog container is attached directly to the activity's content view.
        assertSame(activity.findViewById(android.R.id.content), activity.findViewById<View>(com.Renrivo.android.slitte.R.id.rlContainer).parent)
        assertEquals(View.VISIBLE, webView.visibility)
        assertTrue(Preferences.getPreference(activity, WebDialog.PREFERENCE_WAS_WEBDIALOG_LOADED_ONCE, false))

        // the page's messages and its result reach the caller, the result once
        dialog.setDOMReady()
        // After DOM ready the next open reuses this page, so its message interface belongs to the
        // current dialog.
        open("2")
        (shadowOf(webView).getJavascriptInterface("chaynsMessage") as WebDialog).postMessage("hi")
        assertEquals(listOf("hi"), messages)
        // Only the first dismiss delivers a result; the second finds no caller waiting.
        wrapper.dismissWebViewDialogIfExists(mapOf("buttonType" to 1, "value" to "x"), false)
        wrapper.dismissWebViewDialogIfExists(mapOf("buttonType" to 2), false)
        assertEquals(listOf("{\"buttonType\":1,\"value\":\"x\"}"), results.map { it.toString() })
    }

    @Test
    fun pageIsReusedOrRebuiltAndPendingCallersGetTheDefault() {
        Preferences.setPreference(activity, "PREF_LOGIN_TOKEN", "tok")
        val first = open("1")
        assertEquals("Bearer tok", shadowOf(first).lastAdditionalHttpHeaders["Authorization"])
        finishPage(first)
        dialog.setDOMReady()
        // ready page and same ETag (or a failed ETag request): reused, the new content is sent
        assertSame(first, open("2"))
        assertSame(first, open("3", eTag = null))
        // The content map is sent to the page as JSON through receiveAppCall.
        assertEquals("window.dialog.receiveAppCall({\"text\":\"3\"});", js(first))
        // changed ETag, then a page without DOM ready: rebuilt
        val second = open("4", eTag = "\"v2\"")
        assertNotSame(first, second)
        // The page from open 4 never reached DOM ready, so even a failed ETag fetch rebuilds it.
        val third = open("5", eTag = null)
        assertNotSame(second, third)
        finishPage(third)
        dialog.setDOMReady()
        // two closes within 200 ms of opening: rebuilt
        assertSame(third, open("6", eTag = "\"v2\""))
        wrapper.dismissWebViewDialogIfExists(null, false)
        assertSame(third, open("7", eTag = "\"v2\""))
        wrapper.dismissWebViewDialogIfExists(null, false)
        // Opens 2 to 8 each replaced a waiting caller, so seven callers got the default.
        assertNotSame(third, open("8", eTag = "\"v2\""))
        // each waiting caller got {"buttonType":-1} when the next dialog came
        assertEquals(List(7) { -1 }, results.map { it["buttonType"].asInt })
    }

    @Test
    fun backClosesTheShownDialogUnlessThePageDisablesIt() {
        val webView = open("1")
        finishPage(webView)
        var disabled = 0
        var back = 0
        // Counters record how often each page callback runs.
        webView.chaynsWebView.setCallback(ChaynsWebViewCallback.BACK_BUTTON, IValueCallback<Any?> { back++ })
        webView.chaynsWebView.setCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION, IValueCallback<Any?> { disabled++ })
        // While DISABLE_BACK_NAVIGATION is set, back only reports to it and the dialog stays
        // visible.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, disabled)
        assertEquals(View.VISIBLE, webView.visibility)
        webView.chaynsWebView.removeCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)
        // With that callback removed, back hides the dialog.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.INVISIBLE, webView.visibility)
        // closed without a result: the page's back button callback runs, the caller still waits
        assertEquals(1, back)
        assertTrue(results.isEmpty())
        // with no dialog shown, back leaves the app
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
