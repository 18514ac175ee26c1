/*
 * Robolectric tests of the call interface between tapp pages and the app, on top of
 * TappWebViewTestBase. Each test creates a page view, sends it calls as JSON, drives the app side
 * by back presses, clicks, a console message, location fixes or token changes, and checks the
 * callback script the page gets. They cover the back button, the FAB and its progress arc, dialogs
 * in their own web view, global data and unknown calls, replaced callbacks and live location,
 * token changes, and the bluetooth status address with the chayns web flag.
 */
package com.Renrivo.android.slitte.web

import android.Manifest
import android.animation.ObjectAnimator
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.widget.RelativeLayout
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.widgets.CounterFab
import okhttp3.mockwebserver.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPaint
import java.io.IOException
import java.net.*
import java.time.Duration

/** Legacy graphics have no font metrics: gives text a height so the FAB text can be drawn. */
@Implements(Paint::class)
class FontMetricsPaintShadow : ShadowPaint() {
    /**
     * An ascent of -10 and a descent of 3 give drawn text a height of 13 px.
     */
    @Implementation fun ascent() = -10f
    @Implementation fun descent() = 3f
}

@RunWith(RobolectricTestRunner::class)
class PageCallsTest : TappWebViewTestBase() {
    /**
     * The field is looked up on owner's runtime class, so it must be declared there and not on a
     * superclass.
     */
    private fun get(owner: Any, name: String) = field(owner.javaClass, name).get(owner)

    @Test
    fun pageRegistersBackButtonAndGetsBackPress() {
        val v = view()
        // callType 304 registers window.onBack, and the back press calls it with null.
        call(v, """{"callType":304.0,"callback":"window.onBack"}""")
        v.goBack()
        idle()
        assertEquals("window.onBack(null);", js(v))
    }

    @Test
    @Config(shadows = [FontMetricsPaintShadow::class])
    fun tappPageShowsAndHidesTheFabAndHearsItsErrors() {
        val v = view()
        val circle = activity.findViewById<ViewGroup>(R.id.fabProgressCircle)
        val fab = circle.getChildAt(0) as CounterFab
        val rules = { (circle.layoutParams as RelativeLayout.LayoutParams).rules }
        // The count "1234" is kept as "123", and position center sets CENTER_IN_PARENT.
        call(v, """{"callType":290.0,"value":{"text":"Hi","count":"1234","position":"center"},"callback":"fab"}""")
        assertEquals("123", get(fab, "count"))
        assertEquals(RelativeLayout.TRUE, rules()[RelativeLayout.CENTER_IN_PARENT])
        fab.performClick()
        idle()
        assertEquals("fab(null);", js(v))
        // Without animationTimeout no wobble animator is made.
        assertNull(get(v.chaynsWebView, "fabWobbleAnimator"))

        // Position left clears the center rule and sets ALIGN_PARENT_LEFT; animationTimeout 1
        // starts the wobble.
        call(v, """{"callType":290.0,"value":{"text":"Hi","position":"left","animationTimeout":1}}""")
        assertEquals(0, rules()[RelativeLayout.CENTER_IN_PARENT])
        assertEquals(RelativeLayout.TRUE, rules()[RelativeLayout.ALIGN_PARENT_LEFT])
        val end = System.currentTimeMillis() + 5000
        // the wobble repeats for ever, so single tasks are run until it starts
        while (get(v.chaynsWebView, "fabWobbleAnimator") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        (get(v.chaynsWebView, "fabWobbleAnimator") as ObjectAnimator).apply { assertTrue(isStarted); removeAllListeners(); cancel() }
        assertEquals(View.VISIBLE, circle.visibility)
        // with a progress the arc turns once the FAB is in place
        call(v, """{"callType":290.0,"value":{"text":"Hi","progress":{"color":"#FF0000"}}}""")
        // One second lets the FAB settle so the circle's showing flag turns true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(true, get(circle, "showing"))
        // callType 291 hides the FAB, which moves down, so translationY becomes positive.
        call(v, """{"callType":291.0}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(circle.translationY > 0)

        // the page's console errors reach its error listener
        call(v, """{"callType":293.0,"value":{"address":"boom"},"callback":"err"}""")
        // The console error fed to the chrome client reaches the callback registered by callType
        // 293, with the message text.
        shadowOf(v).webChromeClient.onConsoleMessage(ConsoleMessage("it went boom", "$t/c.js", 3, ConsoleMessage.MessageLevel.ERROR))
        idle()
        assertTrue(js(v)!!.startsWith("err(") && js(v)!!.contains("it went boom"))
    }

    @Test
    fun dialogAnsweredAfterButtonPress() {
        val server = MockWebServer()
        // In fail-fast mode an empty queue gets an immediate error answer instead of a blocked
        // request.
        server.dispatcher = QueueDispatcher().apply { setFailFast(true) }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // the dialog's script check goes to the local server, not to its host
        val old = ProxySelector.getDefault()
        // Every address is sent through the local server as an HTTP proxy; the old selector comes
        // back in finally.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", server.port)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        try {
            val v = view()
            call(v, """{"callType":178.0,"value":{"message":"Sure?"},"callback":"dlg"}""")
            val dialog = get(WebDialogWrapper.getInstance()!!, "webDialog") as WebDialog
            val end = System.currentTimeMillis() + 10000
            // The dialog web view is created later, so this polls up to 10 s.
            while (dialog.webViewDialog == null && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
            val dv = keep(dialog.webViewDialog!!)
            // The load is finished by hand; only then does the dialog page receive the call
            // through window.dialog.receiveAppCall.
            shadowOf(dv).webViewClient.onPageFinished(dv, url(dv))
            idle()
            assertEquals("""window.dialog.receiveAppCall({"message":"Sure?","callType":178});""", js(dv))

            call(dv, """{"callType":282.0,"callback":"dvis"}""")
            call(v, """{"callType":282.0,"callback":"vis"}""")
            // Both views registered callType 282, so both get the two names joined as "a|b".
            v.chaynsWebView.tappVisibilityChanged("a", "b")
            idle()
            assertEquals("""dvis("a|b");vis("a|b");""", js(dv) + js(v))

            // callType 179 from the dialog page answers the page's dlg callback with the pressed
            // button type.
            call(dv, """{"callType":179.0,"value":{"buttonType":1}}""")
            assertEquals("""dlg({"buttonType":1});""", js(v))
        } finally {
            ProxySelector.setDefault(old)
            server.shutdown()
        }
    }

    @Test
    fun globalDataPaymentTypeAndBridgeErrors() {
        val v = view()
        call(v, """{"callType":270.0,"callback":"gd"}""")
        // The global data answer must include the selected tapp with TappID 4711.
        assertTrue(js(v)!!.matches(Regex("""gd\(\{"AppInfo":.*"TappSelected":\{[^}]*"TappID":4711.*\);""")))
        call(v, """{"callType":9999.0,"callback":"x"}""")
        // An unknown callType answers with an error naming the number and its type, General by
        // default and Payment when given.
        assertEquals("""x({"error":"unknown callType 9999 (General)"});""", js(v))
        call(v, """{"callType":304.0,"type":"Payment","callback":"p"}""")
        assertEquals("""p({"error":"unknown callType 304 (Payment)"});""", js(v))

        // Text that is not JSON gets no answer and is only logged; it is the third error entry.
        call(v, "not json")
        val errors = ShadowLog.getLogsForTag("ChaynsCallInterface").filter { it.type == Log.ERROR }.map { it.msg }
        assertEquals(3, errors.size)
        assertTrue(errors[2].startsWith("jsonCall failed: ") && errors[2].contains("json: not json"))
    }

    @Test
    fun callbackKeysAndLiveLocationRules() {
        val v = view()
        // Registering callType 240 again replaces the first callback, so only b gets the network
        // event.
        for (cb in listOf("a", "b")) call(v, """{"callType":240.0,"callback":"$cb"}""")
        v.chaynsWebView.getCallback(ChaynsWebViewCallback.NETWORK_LISTENER).callback(1)
        idle()
        assertEquals("b(1);", js(v))

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(activity.getSystemService(android.location.LocationManager::class.java))
        lm.setProviderEnabled(GPS_PROVIDER, true)
        call(v, """{"callType":260.0,"callback":"geo"}""")
        // After removeCallbacks GPS stops, so the 3.5 fix brings no new call and the last answer
        // still shows 1.5.
        for (lat in listOf(1.5, 3.5)) { // no answer once the callbacks are removed
            lm.simulateLocation(Location(GPS_PROVIDER).apply { latitude = lat })
            idle()
            assertEquals("""geo({"accuracy":0.0,"speed":0.0,"latitude":1.5,"longitude":0.0});""", js(v))
            v.chaynsWebView.removeCallbacks()
            assertFalse(v.chaynsWebView.isGPSScanning)
        }
    }

    @Test
    fun accessTokenChangeRules() {
        pref("PREF_LOGIN_TOKEN", "Tok")
        pref("PREF_FB_ACCESS_TOKEN", "fb1")
        val v = view("$t/fb?t=##fbtoken##")
        val calls = v.chaynsWebView
        // The token is compared case-insensitively: Tok to TOK is no change, while a new fb token
        // is.
        assertFalse(calls.checkAccessTokenChange())
        pref("PREF_LOGIN_TOKEN", "TOK")
        assertFalse(calls.checkAccessTokenChange())
        pref("PREF_FB_ACCESS_TOKEN", "fb2")
        assertTrue(calls.checkAccessTokenChange())
        // The change reloads the start address with ##fbtoken## filled by the new token.
        assertEquals("$t/fb?t=fb2", url(v))
        call(v, """{"callType":66.0,"callback":"tok"}""")
        pref("PREF_LOGIN_TOKEN", null)
        // Clearing the login token counts as a change and calls the callback registered by
        // callType 66 with null; a second check finds nothing new.
        assertTrue(calls.checkAccessTokenChange())
        idle()
        assertEquals("tok(null);", js(v))
        assertFalse(calls.checkAccessTokenChange())
    }

    @Test
    fun bluetoothStatusUrlAndChaynsWebRules() {
        val v = view()
        val bt = "$t/?bluetoothStatusCallback=1"
        // Only tapp 250357 loads the bluetooth status address as given; tapp 1 ends up on another
        // address.
        for ((tappId, loaded) in listOf(1 to "$t/c", 250357 to bt)) {
            TabManager.getINSTANCE().currentTappId = tappId
            v.chaynsWebView.loadUrl(bt)
            assertEquals(loaded, url(v))
        }

        assertTrue(v.chaynsWebView.isChaynsWeb)
        // The location fragment opened by the navigation manager is not chayns web, while one
        // created with tapp id 250357 is.
        assertFalse(activity.navigationManager!!.openChaynsLocationFragment!!.webView!!.chaynsWebView.isChaynsWeb)
        val david = ChaynsLocationFragment().apply {
            arguments = Bundle().apply { putString("INTENT_EXTRA_URL_EXTERN", "$t/d"); putInt("INTENT_FRAGMENT_TAPPID", 250357) }
        }
        activity.supportFragmentManager.beginTransaction().add(R.id.flFragmentContainer, david).commitNow()
        assertTrue(david.webView!!.chaynsWebView.isChaynsWeb)
    }
}
