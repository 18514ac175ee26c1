package com.Renrivo.android.slitte.web

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.Renrivo.android.FixedHostsServer
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    private val server = FixedHostsServer("resources.example")
    private val results = mutableListOf<JsonObject>()
    private val messages = mutableListOf<String>()
    private lateinit var activity: SlitteActivity
    private val wrapper get() = WebDialogWrapper.getInstance()!!
    private val dialogField = WebDialogWrapper::class.java.getDeclaredField("webDialog").apply { isAccessible = true }
    private val dialog get() = dialogField.get(wrapper) as WebDialog

    @Before
    fun setUp() {
        // the wrapper is a process-wide singleton: drop a dialog left by another test
        (dialogField.get(wrapper) as WebDialog?)?.let { EventBus.getInstance().unregister(it) }
        dialogField.set(wrapper, null)
        activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    /** Opens a dialog whose ETag request gets [eTag] (null: the request fails) and waits for its page. */
    private fun open(content: String, eTag: String? = "\"v1\"", run: () -> Unit = {
        wrapper.createWebDialog(activity, Callback<JsonObject> { results.add(it) }, false, false, false,
                null, mapOf("text" to content), Callback<String> { messages.add(it) }, null)
    }): ChaynsWebView {
        val old = (dialogField.get(wrapper) as WebDialog?)?.webViewDialog
        server.enqueue(if (eTag == null) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else MockResponse().setHeader("ETag", eTag))
        run()
        // the ETag answer arrives on an OkHttp thread and posts to the main looper: wait for a
        // new page, or for the content sent to the reused one
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val webView = dialog.webViewDialog
            if (webView != null && (webView !== old || shadowOf(webView).lastEvaluatedJavascript?.contains("\"$content\"") == true)) break
            Thread.sleep(20)
        }
        return dialog.webViewDialog!!
    }

    private fun finishPage(webView: ChaynsWebView) {
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun container() = activity.findViewById<View>(com.Renrivo.android.slitte.R.id.rlContainer)

    @Test
    fun missingBrowserDialogIsShownOverTheActivityAndAnswersItsCaller() {
        val webView = open("", run = { SlitteApp.displayMissingBrowserDialog(activity) })
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://resources.example/API/v3.1/dialog?colormode=0&color="))
        assertTrue(url, url.contains("&os=Android&displaysize=") && url.contains("&lang=en&fontid=0&siteId=12345-67890&AppVersion=7018&dialogId="))
        assertFalse(shadowOf(webView).lastAdditionalHttpHeaders.containsKey("Authorization"))
        assertEquals(View.INVISIBLE, webView.visibility)

        finishPage(webView)
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.dialog.receiveAppCall({\"callType\":178,\"title\":\"") && js.endsWith("\"buttons\":[{\"text\":\"OK\",\"buttonType\":1}]});"))
        assertSame(activity.findViewById<FrameLayout>(android.R.id.content), container().parent)
        assertEquals(View.VISIBLE, webView.visibility)
        assertTrue(Preferences.getPreference(activity, WebDialog.PREFERENCE_WAS_WEBDIALOG_LOADED_ONCE, false))

        // the next caller's result and the page's messages reach their callbacks, each result once
        Preferences.setPreference(activity, "PREF_LOGIN_TOKEN", "tok")
        dialog.setDOMReady()
        open("second")
        assertEquals("window.dialog.receiveAppCall({\"text\":\"second\"});", shadowOf(webView).lastEvaluatedJavascript)
        (shadowOf(webView).getJavascriptInterface("chaynsMessage") as WebDialog).postMessage("hello")
        assertEquals(listOf("hello"), messages)
        wrapper.dismissWebViewDialogIfExists(mapOf("buttonType" to 1, "value" to "x"), false)
        wrapper.dismissWebViewDialogIfExists(mapOf("buttonType" to 2), false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("{\"buttonType\":1,\"value\":\"x\"}"), results.map { it.toString() })
        assertEquals(View.INVISIBLE, webView.visibility)
    }

    @Test
    fun pageIsReusedOrRebuiltAndPendingCallersGetTheDefault() {
        Preferences.setPreference(activity, "PREF_LOGIN_TOKEN", "tok")
        val first = open("1")
        assertEquals("Bearer tok", shadowOf(first).lastAdditionalHttpHeaders["Authorization"])
        finishPage(first)
        dialog.setDOMReady()

        // ready page, same ETag: reused, content sent again; the waiting caller gets the default
        assertSame(first, open("2"))
        assertEquals("window.dialog.receiveAppCall({\"text\":\"2\"});", shadowOf(first).lastEvaluatedJavascript)
        assertEquals(listOf(-1), results.map { it["buttonType"].asInt })
        // a failed ETag request still shows the reused page
        assertSame(first, open("3", eTag = null))
        assertEquals("window.dialog.receiveAppCall({\"text\":\"3\"});", shadowOf(first).lastEvaluatedJavascript)

        // changed ETag: rebuilt
        val second = open("4", eTag = "\"v2\"")
        assertNotSame(first, second)
        // page without DOM ready: rebuilt, also when the ETag request fails
        val third = open("5", eTag = null)
        assertNotSame(second, third)
        finishPage(third)
        dialog.setDOMReady()

        // two closes within 200 ms of opening: rebuilt
        assertSame(third, open("6", eTag = "\"v2\""))
        wrapper.dismissWebViewDialogIfExists(null, false)
        assertSame(third, open("7", eTag = "\"v2\""))
        wrapper.dismissWebViewDialogIfExists(null, false)
        assertNotSame(third, open("8", eTag = "\"v2\""))
        assertEquals(List(7) { -1 }, results.map { it["buttonType"].asInt })
    }

    @Test
    fun backAndKeyboardRules() {
        val webView = open("1")
        finishPage(webView)
        val calls = webView.chaynsWebView
        var backButton = 0
        var disabledBack = 0
        calls.setCallback(ChaynsWebViewCallback.BACK_BUTTON, IValueCallback<Any?> { backButton++ })

        calls.setCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION, IValueCallback<Any?> { disabledBack++ })
        EventBus.getInstance().post(OnBackPressedEvent())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, disabledBack)
        assertTrue(dialog.isWebDialogShown())

        calls.removeCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)
        EventBus.getInstance().post(OnBackPressedEvent())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isWebDialogShown())
        // closed without a result: the page's back button callback runs, the caller still waits
        assertEquals(1, backButton)
        assertTrue(results.isEmpty())

        SlitteApp.isAppForeground = true
        val params = container().layoutParams as FrameLayout.LayoutParams
        val margin = params.bottomMargin
        EventBus.getInstance().post(OnShowKeyboardEvent(true, 300))
        assertEquals(300, (container().layoutParams as FrameLayout.LayoutParams).bottomMargin)
        EventBus.getInstance().post(OnShowKeyboardEvent(true, 500))
        assertEquals(300, (container().layoutParams as FrameLayout.LayoutParams).bottomMargin)
        EventBus.getInstance().post(OnShowKeyboardEvent(false, 0))
        assertEquals(margin, (container().layoutParams as FrameLayout.LayoutParams).bottomMargin)
    }

    @Test
    fun offlineDialogNeedsAnEarlierLoad() {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(WebDialog.canLoadWebDialog())
        wrapper.createWebDialog(activity, Callback<JsonObject> { results.add(it) }, false, false, false,
                null, mapOf("text" to "x"), null, null)
        assertEquals(listOf(-1), results.map { it["buttonType"].asInt })
        Preferences.setPreference(activity, WebDialog.PREFERENCE_WAS_WEBDIALOG_LOADED_ONCE, true)
        assertTrue(WebDialog.canLoadWebDialog())
    }
}
