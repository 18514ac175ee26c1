package com.Renrivo.android.slitte.fragments

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Button
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.io.IOException
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChaynsLocationFragmentTest {
    private val server = MockWebServer()
    private val defaultProxy = ProxySelector.getDefault()
    private lateinit var controller: ActivityController<SlitteActivity>
    private lateinit var fragment: ChaynsLocationFragment
    private lateinit var webView: ChaynsLocationWebView
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/redirect" -> MockResponse().setResponseCode(302).setHeader("Location", "/site")
                "/site" -> MockResponse().setHeader("color", "00FF00").setHeader("color-mode", "1")
                "/down" -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                else -> MockResponse().setResponseCode(if (request.method == "CONNECT") 502 else 404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The site's own host is tunnelled to the local server, which refuses it: no request leaves the machine.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(if (uri.host == "127.0.0.1") Proxy.NO_PROXY
                else Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", server.port)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        SlitteApp::class.java.getDeclaredField("isChaynsAppCache").apply { isAccessible = true }.set(null, null)
        SettingsManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        Preferences.setPreference(app, "PREF_LOGIN_TOKEN", "tok")
    }

    @After
    fun tearDown() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        ProxySelector.setDefault(defaultProxy)
        server.shutdown()
    }

    private fun start() {
        controller = Robolectric.buildActivity(SlitteActivity::class.java).setup()
        fragment = controller.get().navigationManager!!.openChaynsLocationFragment!!
        webView = fragment.webView!!
        awaitLoad(null)
    }

    /** Runs the main looper until the web view loads something other than [before]. */
    private fun awaitLoad(before: String?): String? {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            val url = shadowOf(webView).lastLoadedUrl
            if (url != before) return url
            Thread.sleep(20)
        }
        return shadowOf(webView).lastLoadedUrl
    }

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    private fun resolve(path: String, bundle: Bundle? = null): String? {
        val before = shadowOf(webView).lastLoadedUrl
        fragment.loadLocationUrl(url(path), null, bundle)
        return awaitLoad(before)
    }

    private fun loadWithoutResolve(url: String): String? {
        fragment.loadLocationUrl(url, null, Bundle().apply {
            putString("INTENT_EXTRA_URL_EXTERN", url)
            putBoolean("INTENT_EXTRA_PREVENT_LOCATION_URL_RESOLVED", true)
        })
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastLoadedUrl
    }

    private fun setOnline(online: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (online) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, online))
    }

    @Test
    fun startResolvesAndLoadsTheSiteWithItsHeaders() {
        start()
        assertTrue(server.takeRequest(1, TimeUnit.SECONDS)!!.requestLine.startsWith("CONNECT site.example:443"))
        assertEquals("https://site.example/12345-67890?deviceColorMode=0", shadowOf(webView).lastLoadedUrl)
        val headers = shadowOf(webView).lastAdditionalHttpHeaders
        assertEquals("Bearer tok", headers["Authorization"])
        assertEquals("7018", headers["X-mychanys"])
        assertEquals("0", headers["chayns-login"])
        assertEquals("0", headers["incognito-mode"])
        assertEquals("0", headers["hotCardsLayoutHeight"])
        assertTrue(headers.containsKey("Accept-Language"))

        Preferences.removePreference(app, "PREF_LOGIN_TOKEN")
        loadWithoutResolve("https://site.example/other")
        assertFalse(shadowOf(webView).lastAdditionalHttpHeaders.containsKey("Authorization"))
    }

    @Test
    @Config(qualifiers = "mcc001")
    fun otherVariantSendsNoHotCardsHeight() {
        start()
        assertEquals("7018", shadowOf(webView).lastAdditionalHttpHeaders["X-mychanys"])
        assertFalse(shadowOf(webView).lastAdditionalHttpHeaders.containsKey("hotCardsLayoutHeight"))
    }

    @Test
    fun resolveFollowsRedirectsAndFallsBackToTheGivenUrl() {
        start()
        server.takeRequest()
        // 200 after a redirect: the redirected URL in the site's colour mode, one HEAD to the location URL
        assertEquals(url("/site") + "?deviceColorMode=1", resolve("/redirect"))
        assertEquals("HEAD /redirect HTTP/1.1", server.takeRequest().requestLine)
        assertEquals("HEAD /site HTTP/1.1", server.takeRequest().requestLine)
        assertEquals("#00FF00", fragment.chaynsSiteMainColor)
        assertEquals(ColorManager.MODE.DARK, fragment.colorMode)
        assertTrue(fragment.isUrlResolved)

        assertEquals(url("/missing") + "?deviceColorMode=1", resolve("/missing"))
        assertEquals(url("/down") + "?deviceColorMode=1", resolve("/down"))
        assertFalse(fragment.isUrlResolved)

        val count = server.requestCount
        assertEquals("https://skip.example/x?deviceColorMode=1", loadWithoutResolve("https://skip.example/x"))
        assertEquals(count, server.requestCount)
    }

    @Test
    fun lastPositionIsRecordedPerSiteAndRestoredForTheSameHost() {
        start()
        val client = shadowOf(webView).webViewClient
        client.doUpdateVisitedHistory(webView, "https://site.example/12345-67890/tapp/7", false)
        assertEquals("https://site.example/12345-67890/tapp/7",
            app.getSharedPreferences("ChaynsLocationWebView_12345-67890", 0).getString("last_position", null))

        assertEquals("https://site.example/12345-67890?deviceColorMode=0", loadWithoutResolve("https://site.example/12345-67890"))
        Preferences.setPreference(app, "PREF_SAVE_LAST_SITE_POSITION_1", true)
        assertEquals("https://other.example/a?deviceColorMode=0", loadWithoutResolve("https://other.example/a"))
        assertEquals("https://site.example/12345-67890/tapp/7", loadWithoutResolve("https://site.example/12345-67890"))
    }

    @Test
    fun errorPageShowsAndItsButtonRetries() {
        start()
        resolve("/site")
        val error = fragment.vChaynsSite!!.findViewById<View>(R.id.errorContent)
        val button = error.findViewById<Button>(R.id.errorButton)
        // offline when shown again
        setOnline(false)
        fragment.isShown = true
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("Reload", button.text.toString())
        assertEquals(ColorManager.getINSTANCE().calculateColor(0.1f, 0xFF00FF00.toInt(), 0xFF1A1A1A.toInt()),
            (error.background as android.graphics.drawable.ColorDrawable).color)
        button.performClick()
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertEquals(View.VISIBLE, error.visibility)

        setOnline(true)
        button.performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // a failed page load, and a retry that resolves again
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "x", null)
        client.onPageFinished(webView, "x")
        assertEquals(0f, error.alpha)
        resolve("/down")
        server.takeRequest(); server.takeRequest(); server.takeRequest()
        client.onReceivedError(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://x")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        assertEquals(1f, error.alpha)
        assertEquals(View.VISIBLE, error.visibility)
        while (server.takeRequest(200, TimeUnit.MILLISECONDS) != null) { }
        button.performClick()
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("HEAD /down HTTP/1.1", server.takeRequest(5, TimeUnit.SECONDS)!!.requestLine)
    }

    @Test
    fun colourModeChangeGoesToThePageOrReloadsIt() {
        start()
        var sent: Any? = null
        webView.chaynsWebView.setCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE) { sent = it }
        fragment.reloadColormode()
        assertEquals("{\"colorMode\":0}", Gson().toJson(sent))

        webView.chaynsWebView.removeCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)
        fragment.colorMode = ColorManager.MODE.DARK
        fragment.reloadColormode()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://site.example/12345-67890?deviceColorMode=1", shadowOf(webView).lastLoadedUrl)
        assertEquals("Bearer tok", shadowOf(webView).lastAdditionalHttpHeaders["Authorization"])
    }

    @Test
    fun backSkipsTheCurrentPageWithoutQueryAndStopsAtBlank() {
        start()
        val wv = ChaynsLocationWebView(controller.get())
        listOf("https://s.example/a", "https://s.example/b", "https://s.example/b?x=1").forEach { shadowOf(wv).pushEntryToHistory(it) }
        assertTrue(wv.tryGoBack(true))
        assertEquals("https://s.example/a", wv.url)

        val blank = ChaynsLocationWebView(controller.get())
        listOf("about:blank", "https://s.example/b", "https://s.example/b?x=1").forEach { shadowOf(blank).pushEntryToHistory(it) }
        assertFalse(blank.tryGoBack(true))
        assertEquals("https://s.example/b?x=1", blank.url)
    }

    @Test
    fun resumingTheSiteStartsTheStreamAndStopsItWithoutWifi() {
        start()
        Preferences.setPreference(app, "PREF_AUDIO_PLAY_ON_START", true)
        Preferences.setPreference(app, "PREF_LOCATION_SETTINGS", "{\"streamUrl\":\"http://127.0.0.1:9/radio\"}")
        webView.onResume()
        val started = shadowOf(app).nextStartedService
        assertEquals("com.Renrivo.android.slitte.START_STREAM", started.action)
        assertEquals("http://127.0.0.1:9/radio", started.getStringExtra("INTENT_EXTRA_STREAM_URL"))

        Preferences.setPreference(app, "PREF_AUDIO_ONLY_ON_WIFI", true)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false))
        SlitteApp.isPlayStream = true
        try {
            webView.onResume()
            assertEquals("com.Renrivo.android.slitte.STOP_STREAM", shadowOf(app).nextStartedService.action)
            assertNull(shadowOf(app).nextStartedService)
        } finally {
            SlitteApp.isPlayStream = false
        }
    }
}
