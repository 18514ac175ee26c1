package com.Renrivo.android.slitte.web

import android.Manifest
import android.animation.ObjectAnimator
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.ICallLogger
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.web.TappFixture.call
import com.Renrivo.android.slitte.web.TappFixture.idle
import com.Renrivo.android.slitte.web.TappFixture.js
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory
import com.Renrivo.android.slitte.widgets.CounterFab
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPaint
import java.io.IOException
import java.net.*

/** Legacy graphics have no font metrics: gives text a height so the FAB text can be drawn. */
@Implements(Paint::class)
class FontMetricsPaintShadow : ShadowPaint() {
    @Implementation fun ascent() = -10f
    @Implementation fun descent() = 3f
}

@RunWith(RobolectricTestRunner::class)
class PageCallsTest {
    private val views = mutableListOf<ChaynsWebView>()
    private lateinit var activity: SlitteActivity

    @Before
    fun setUp() {
        TappFixture.reset()
        activity = TappFixture.activity()
    }

    @After
    fun tearDown() = views.forEach { it.destroy() }

    private fun view(url: String = "https://tapp.example/c") = TappFixture.view(activity, TappFixture.tab(url)).also { views += it }
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun pageRegistersBackButtonAndGetsBackPress() {
        val v = view()
        call(v, """{"callType":304.0,"callback":"window.onBack"}""")
        assertTrue(v.canGoBack())
        v.goBack()
        idle()
        assertEquals("window.onBack(null);", js(v))
    }

    @Test
    @Config(shadows = [FontMetricsPaintShadow::class])
    fun fabShowsCutCountAtPositionAndWobbles() {
        val v = view()
        val circle = (v.parent as ViewGroup).getChildAt(1) as ViewGroup
        val fab = circle.getChildAt(0) as CounterFab
        fun rule(verb: Int) = (circle.layoutParams as RelativeLayout.LayoutParams).rules[verb]
        call(v, """{"callType":290.0,"value":{"text":"Hi","count":"1234","position":"center"},"callback":"window.fab"}""")
        assertEquals("123", field(fab, "count").get(fab))
        assertEquals(RelativeLayout.TRUE, rule(RelativeLayout.CENTER_IN_PARENT))
        fab.performClick()
        idle()
        assertEquals("window.fab(null);", js(v))
        assertNull(field(v.chaynsWebView, "fabWobbleAnimator").get(v.chaynsWebView))

        call(v, """{"callType":290.0,"value":{"text":"Hi","count":"12","position":"left","animationTimeout":1}}""")
        assertEquals("12", field(fab, "count").get(fab))
        assertEquals(0, rule(RelativeLayout.CENTER_IN_PARENT))
        assertEquals(RelativeLayout.TRUE, rule(RelativeLayout.ALIGN_PARENT_LEFT))
        val wobble = field(v.chaynsWebView, "fabWobbleAnimator")
        val end = System.currentTimeMillis() + 5000
        // the wobble repeats for ever, so only single tasks are run here
        while (wobble.get(v.chaynsWebView) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        (wobble.get(v.chaynsWebView) as ObjectAnimator).apply { assertTrue(isStarted); removeAllListeners(); cancel() }
    }

    @Test
    fun dialogAnsweredAfterButtonPress() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(502)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // the dialog's script check goes to the local server instead of its host
        val old = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", server.port)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        try {
            val v = view()
            call(v, """{"callType":178.0,"value":{"message":"Sure?","buttons":[{"buttonType":1}]},"callback":"window.dlg"}""")
            val dialog = field(WebDialogWrapper.getInstance()!!, "webDialog").get(WebDialogWrapper.getInstance()) as WebDialog
            val end = System.currentTimeMillis() + 10000
            while (dialog.webViewDialog == null && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
            val dv = dialog.webViewDialog!!.also { views += it }
            shadowOf(dv).webViewClient.onPageFinished(dv, TappFixture.url(dv))
            idle()
            assertEquals("window.dialog.receiveAppCall({\"message\":\"Sure?\",\"buttons\":[{\"buttonType\":1}],\"callType\":178});", js(dv))

            call(dv, """{"callType":282.0,"callback":"window.dvis"}""")
            call(v, """{"callType":282.0,"callback":"window.vis"}""")
            v.chaynsWebView.tappVisibilityChanged("a", "b")
            idle()
            assertEquals("window.dvis(\"a|b\");", js(dv))
            assertEquals("window.vis(\"a|b\");", js(v))

            call(dv, """{"callType":179.0,"value":{"buttonType":1}}""")
            assertEquals("window.dlg({\"buttonType\":1});", js(v))
            assertTrue(server.requestCount > 0)
        } finally {
            ProxySelector.setDefault(old)
            server.shutdown()
        }
    }

    @Test
    fun globalDataPaymentTypeAndBridgeErrors() {
        val v = view()
        call(v, """{"callType":270.0,"callback":"window.gd"}""")
        assertTrue(js(v)!!.matches(Regex("""window\.gd\(\{"AppInfo":\{.*"SiteID":"12345-67890".*"TappSelected":\{[^}]*"TappID":4711.*\}\);""")))
        call(v, """{"callType":9999.0,"callback":"window.x"}""")
        assertEquals("window.x({\"error\":\"unknown callType 9999 (General)\"});", js(v))
        call(v, """{"callType":304.0,"type":"Payment","callback":"window.p"}""")
        assertEquals("window.p({\"error\":\"unknown callType 304 (Payment)\"});", js(v))

        val errors = mutableListOf<String>()
        val logger = object : ICallLogger {
            override fun log(tag: String, message: String, data: Map<String, Any?>?) {}
            override fun error(tag: String, message: String, throwable: Throwable?) { errors += message }
        }
        val calls = ChaynsCalls(logger).apply { addCalls(ChaynsTappFactory(v.chaynsWebView).initFactory()) }
        val bridge = ChaynsCallInterface(v.chaynsWebView, calls, logger)
        bridge.jsonCall("""{"callType":281.0,"value":{"type":"NOPE"},"callback":"window.t"}""")
        idle()
        assertTrue(js(v)!!.startsWith("window.t({\"error\":\"No enum constant"))
        bridge.jsonCall("not json")
        bridge.jsonCall("""{"callType":1.0}""")
        assertEquals(3, errors.size)
        assertTrue(errors[2].startsWith("jsonCall failed: unknown callType 1 (General)"))
    }

    @Test
    fun callbackKeysAndLiveLocationRules() {
        val v = view()
        call(v, """{"callType":240.0,"callback":"window.a"}""")
        call(v, """{"callType":240.0,"callback":"window.b"}""")
        call(v, """{"callType":230.0,"callback":"window.bt"}""")
        v.chaynsWebView.getCallback(ChaynsWebViewCallback.NETWORK_LISTENER).callback(1)
        idle()
        assertEquals("window.b(1);", js(v))

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = activity.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        call(v, """{"callType":260.0,"callback":"window.geo"}""")
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.5; longitude = 2.5 })
        idle()
        assertEquals("window.geo({\"accuracy\":0.0,\"speed\":0.0,\"latitude\":1.5,\"longitude\":2.5});", js(v))
        v.chaynsWebView.removeCallbacks()
        assertFalse(v.chaynsWebView.isGPSScanning || v.chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED))
        v.evaluateJavascript("cleared", null)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 3.5 })
        idle()
        assertEquals("cleared", js(v))
    }

    @Test
    fun accessTokenChangeRules() {
        TappFixture.pref("PREF_LOGIN_TOKEN", "Tok")
        TappFixture.pref("PREF_FB_ACCESS_TOKEN", "fb1")
        val v = view("https://tapp.example/fb?t=##fbtoken##")
        val calls = v.chaynsWebView
        assertFalse(calls.checkAccessTokenChange())
        TappFixture.pref("PREF_LOGIN_TOKEN", "TOK")
        assertFalse(calls.checkAccessTokenChange())
        TappFixture.pref("PREF_FB_ACCESS_TOKEN", "fb2")
        assertTrue(calls.checkAccessTokenChange())
        assertEquals("https://tapp.example/fb?t=fb2", TappFixture.url(v))
        call(v, """{"callType":66.0,"callback":"window.tok"}""")
        TappFixture.pref("PREF_LOGIN_TOKEN", null)
        assertTrue(calls.checkAccessTokenChange())
        idle()
        assertEquals("window.tok(null);", js(v))
        assertFalse(calls.checkAccessTokenChange())
    }

    @Test
    fun bluetoothStatusUrlAndChaynsWebRules() {
        val v = view()
        val bt = "https://bt.example/?bluetoothStatusCallback=1"
        TabManager.getINSTANCE().currentTappId = 1
        v.chaynsWebView.loadUrl(bt)
        assertNull(TappFixture.url(v))
        TabManager.getINSTANCE().currentTappId = 250357
        v.chaynsWebView.loadUrl(bt)
        assertEquals(bt, TappFixture.url(v))

        assertTrue(v.chaynsWebView.isChaynsWeb)
        assertFalse(activity.navigationManager!!.openChaynsLocationFragment!!.webView!!.chaynsWebView.isChaynsWeb)
        val david = ChaynsLocationFragment().apply {
            arguments = Bundle().apply { putString("INTENT_EXTRA_URL_EXTERN", "https://david.example"); putInt("INTENT_FRAGMENT_TAPPID", 250357) }
        }
        activity.supportFragmentManager.beginTransaction().add(R.id.flFragmentContainer, david).commitNow()
        assertTrue(david.webView!!.chaynsWebView.isChaynsWeb)
    }
}
