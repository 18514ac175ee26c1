/*
 * Tests how ChaynsLocationFragment resolves and loads its site URL, the headers it sends, the
 * per-site last position, its joining of the event buses on resume, configuration changes and
 * console messages. A MockWebServer on loopback answers by path. A ProxySelector sends every
 * .example host through it as an HTTP proxy, and the server refuses CONNECT with 502, so https
 * loads fail locally. setUp clears the cached isChaynsApp value, stores a login token, starts the
 * main activity and waits for the first load, and tearDown reverses these steps.
 */
package com.Renrivo.android.slitte.fragments

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall.STATES
import com.Renrivo.android.chayns.calls.data.NetworkChangeResponse
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SvcTestKit
import com.Renrivo.android.slitte.events.OnConfirmLoginEvent
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import okhttp3.mockwebserver.*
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
import java.io.IOException
import java.net.*
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChaynsLocationFragmentTest {
    private val server = MockWebServer()
    /**
     * The previous selector handles every host that is not .example and is restored in tearDown.
     */
    private val defaultProxy = ProxySelector.getDefault()
    private lateinit var controller: ActivityController<SlitteActivity>
    private lateinit var fragment: ChaynsLocationFragment
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Throws when the fragment has no web view.
     */
    private val web get() = shadowOf(fragment.webView!!)

    @Before
    fun setUp() {
        // /redirect answers 302 to /site. /site sends a colour and a colour mode, /down drops the
        // connection after the request, and everything else gets 404, or 502 for CONNECT.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/redirect" -> MockResponse().setResponseCode(302).setHeader("Location", "/site")
                "/site" -> MockResponse().setHeader("color", "00FF00").setHeader("color-mode", "1")
                "/down" -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                else -> MockResponse().setResponseCode(if (request.method == "CONNECT") 502 else 404)
            }
        }
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The app's .example hosts go as a tunnel to the local server, which refuses it: nothing leaves the machine.
        val port = server.port
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = if (uri.host.endsWith(".example"))
                listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))) else defaultProxy.select(uri)
            // Connection failures are ignored, so no other proxy is tried.
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        // Clears the cached app detection so this activity detects it again.
        SlitteApp::class.java.getDeclaredField("isChaynsAppCache").apply { isAccessible = true }.set(null, null)
        // The token is stored before the activity starts, so the first load carries Authorization.
        Preferences.setPreference(app, "PREF_LOGIN_TOKEN", "tok")
        controller = Robolectric.buildActivity(SlitteActivity::class.java).setup()
        fragment = controller.get().navigationManager!!.openChaynsLocationFragment!!
        // Waits for the first load after start.
        awaitLoad(null)
    }

    @After
    fun tearDown() {
        // The activity is ended before the proxy is restored and the server stopped.
        controller.pause().stop().destroy()
        ProxySelector.setDefault(defaultProxy)
        server.shutdown()
    }

    /** Runs the main looper until the web view loads something other than [before]. */
    private fun awaitLoad(before: String?): String? {
        // Tries up to 250 rounds of 20 ms, about five seconds, and returns the last URL even when
        // nothing new was loaded.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (web.lastLoadedUrl != before) return web.lastLoadedUrl
            Thread.sleep(20)
        }
        return web.lastLoadedUrl
    }

    /**
     * Loopback URLs are not .example hosts, so they reach the server directly.
     */
    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    private fun resolve(path: String): String? {
        val before = web.lastLoadedUrl
        // Without extras, the fragment resolves the URL with requests before loading it.
        fragment.loadLocationUrl(url(path), null, null)
        return awaitLoad(before)
    }

    private fun loadWithoutResolve(url: String): String? {
        // The prevent-resolve extra skips all requests, so one idle of the looper is enough.
        fragment.loadLocationUrl(url, null, Bundle().apply {
            putString("INTENT_EXTRA_URL_EXTERN", url)
            putBoolean("INTENT_EXTRA_PREVENT_LOCATION_URL_RESOLVED", true)
        })
        shadowOf(Looper.getMainLooper()).idle()
        return web.lastLoadedUrl
    }

    @Test
    fun startResolvesAndLoadsTheSiteWithItsHeaders() {
        // The resolve at start tried a CONNECT tunnel to site.example, which was refused, so the
        // site URL loads with the light colour mode 0.
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS)!!.requestLine.startsWith("CONNECT site.example:443"))
        assertEquals("https://site.example/12345-67890?deviceColorMode=0", web.lastLoadedUrl)
        assertEquals(mapOf("Authorization" to "Bearer tok", "X-mychanys" to "7018", "chayns-login" to "0",
            "Accept-Language" to "en", "incognito-mode" to "0", "hotCardsLayoutHeight" to "0"), web.lastAdditionalHttpHeaders)

        // Without a token no Authorization is sent, and incognito mode is sent as "1".
        Preferences.removePreference(app, "PREF_LOGIN_TOKEN")
        Preferences.setPreference(app, "PREF_INCOGNITO_MODE", true)
        loadWithoutResolve("https://site.example/other")
        assertNull(web.lastAdditionalHttpHeaders["Authorization"])
        assertEquals("1", web.lastAdditionalHttpHeaders["incognito-mode"])
    }

    @Test
    @Config(qualifiers = "mcc001")
    fun otherVariantSendsNoHotCardsHeight() {
        // This variant still sends the version but leaves out hotCardsLayoutHeight.
        assertEquals("7018", web.lastAdditionalHttpHeaders["X-mychanys"])
        assertFalse(web.lastAdditionalHttpHeaders.containsKey("hotCardsLayoutHeight"))
    }

    @Test
    fun resolveFollowsRedirectsAndFallsBackToTheGivenUrl() {
        // 200 after a redirect: the redirected URL in the site's colour mode, one HEAD to the location URL
        assertEquals(url("/site") + "?deviceColorMode=1", resolve("/redirect"))
        // CONNECT requests are skipped. The sequence is lazy, so take(2) reads only two further
        // requests.
        val heads = generateSequence { server.takeRequest(5, TimeUnit.SECONDS) }.filter { it.method != "CONNECT" }
        assertEquals(listOf("HEAD /redirect", "HEAD /site"), heads.take(2).map { "${it.method} ${it.path}" }.toList())
        // The site's headers set the main colour with "#" and dark mode, which makes
        // deviceColorMode 1.
        assertEquals("#00FF00", fragment.chaynsSiteMainColor)
        assertEquals(ColorManager.MODE.DARK, fragment.colorMode)

        // A 404 still counts as resolved and loads the given URL. A dropped connection loads it
        // too but leaves the URL unresolved.
        assertEquals(url("/missing") + "?deviceColorMode=1", resolve("/missing"))
        assertTrue(fragment.isUrlResolved)
        assertEquals(url("/down") + "?deviceColorMode=1", resolve("/down"))
        assertFalse(fragment.isUrlResolved)

        // With the prevent-resolve extra, no request reaches the server.
        val count = server.requestCount
        assertEquals("https://skip.example/x?deviceColorMode=1", loadWithoutResolve("https://skip.example/x"))
        assertEquals(count, server.requestCount)
    }

    @Test
    fun lastPositionIsRecordedPerSiteAndRestoredForTheSameHost() {
        // The visited page is stored as last position in a preferences file named after the site
        // id.
        web.webViewClient.doUpdateVisitedHistory(fragment.webView, "https://site.example/12345-67890/tapp/7", false)
        assertEquals("https://site.example/12345-67890/tapp/7",
            app.getSharedPreferences("ChaynsLocationWebView_12345-67890", 0).getString("last_position", null))

        // Without PREF_SAVE_LAST_SITE_POSITION_1 the given URL loads. Once it is set, only the
        // same host gets the stored position back, without the colour-mode parameter.
        assertEquals("https://site.example/12345-67890?deviceColorMode=0", loadWithoutResolve("https://site.example/12345-67890"))
        Preferences.setPreference(app, "PREF_SAVE_LAST_SITE_POSITION_1", true)
        assertEquals("https://other.example/a?deviceColorMode=0", loadWithoutResolve("https://other.example/a"))
        assertEquals("https://site.example/12345-67890/tapp/7", loadWithoutResolve("https://site.example/12345-67890"))
    }

    @Test
    fun firstResumeResumesTheSiteAndPutsItOnTheBusAndPauseTakesItOff() {
        // The first resume resumed the web view.
        assertTrue(web.wasOnResumeCalled())
        // An offline event on the bus shows the error header.
        EventBus.getInstance().post(OnNetworkChangeEvent(NetworkChangeResponse(false)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.tvErrorHeader).visibility)
        // paused, the site hears neither bus
        controller.pause()
        (web.getJavascriptInterface("ChaynsCallInterface") as ChaynsCallInterface).jsonCall("""{"callType":201.0,"callback":"c201"}""")
        // The login confirmation goes to the notification bus while the activity is paused.
        EventBus.getNotificationInstance().post(OnConfirmLoginEvent(STATES.SUCCESS, "tok"))
        shadowOf(Looper.getMainLooper()).idle()
        // The c201 callback must not have been evaluated while paused.
        assertFalse(web.lastEvaluatedJavascript.orEmpty().startsWith("c201("))
        // Resuming again lets tearDown pause an activity that is resumed.
        controller.resume()
    }

    @Test
    fun nightModeAndLocaleReachTheKeptSiteAndRotationKeepsIt() {
        // Applies the qualifiers, passes the change to the activity, runs the looper and returns
        // the last loaded URL.
        val change = { qualifiers: String -> RuntimeEnvironment.setQualifiers(qualifiers); controller.configurationChange(); shadowOf(Looper.getMainLooper()).idle(); web.lastLoadedUrl }
        // Night mode reloads the same site with deviceColorMode 1.
        assertEquals("https://site.example/12345-67890?deviceColorMode=1", change("+night"))
        val bar = controller.get().findViewById<ViewGroup>(R.id.llTappBar)
        // Six tapps in portrait show three items and a more entry.
        SvcTestKit.prefs.edit().putString("PREF_NAVIGATION_ITEMS", (1..6).map { """{"tappID":$it}""" }.toString()).commit()
        assertEquals(4, bar.childCount) // three tapps and the more entry
        assertEquals("https://site.example/12345-67890?deviceColorMode=1", change("+land"))
        // Rotation keeps the same fragment and URL, and in landscape all six tapps fit.
        assertSame(fragment, controller.get().navigationManager!!.openChaynsLocationFragment)
        assertEquals(6, bar.childCount) // all fit across
        // A German locale changes the Accept-Language header of the next load.
        change("+de")
        assertEquals("de", web.lastAdditionalHttpHeaders["Accept-Language"])
    }

    @Test
    fun consoleErrorsReachTheErrorListenersOfTheSiteAndOnlyItGetsTheLocation() {
        val bridge = web.getJavascriptInterface("ChaynsCallInterface") as ChaynsCallInterface
        // Call type 293 registers window.onErr as the error listener for scripts whose address is
        // app.js.
        bridge.jsonCall("""{"callType":293.0,"value":{"address":"app.js"},"callback":"window.onErr"}""")
        web.webChromeClient.onConsoleMessage(ConsoleMessage("Uncaught TypeError in app.js", "https://site.example/app.js", 7, ConsoleMessage.MessageLevel.ERROR))
        shadowOf(Looper.getMainLooper()).idle()
        // The listener receives line, column, source and message as JSON.
        assertEquals("""window.onErr({"lineNumber":7,"column":0,"sourceId":"https://site.example/app.js","message":"Uncaught TypeError in app.js"});""", web.lastEvaluatedJavascript)
        // The geolocation prompt is allowed for the site's origin and denied for any other.
        val allowed = listOf("https://site.example/", "https://other.example/").map { origin ->
            var allow: Boolean? = null
            web.webChromeClient.onGeolocationPermissionsShowPrompt(origin) { _, a, _ -> allow = a }
            allow
        }
        assertEquals(listOf(true, false), allowed)
    }
}
