package com.Renrivo.android.slitte.web

import android.os.Looper
import android.util.Base64
import android.view.*
import android.webkit.WebView
import android.widget.*
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall.STATES
import com.Renrivo.android.chayns.calls.data.NetworkChangeResponse
import com.Renrivo.android.slitte.*
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.*
import com.Renrivo.android.slitte.manager.*
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.widgets.CounterFab
import com.github.jorgecastilloprz.FABProgressCircle
import com.google.gson.Gson
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import kotlin.concurrent.thread

/** Records postUrl, which the stock web view shadow does not. */
@Implements(WebView::class)
class PostRecordingWebViewShadow : ShadowWebView() {
    @Implementation fun postUrl(url: String, data: ByteArray) { posted = url to String(data) }
    companion object { var posted: Pair<String, String>? = null }
}

/** Tapp 4711 in a web view with its FAB inside the launcher activity, as the main screen hosts it. */
abstract class TappWebViewTestBase {
    val t = "https://t.example"
    lateinit var activity: SlitteActivity
    private val views = mutableListOf<ChaynsWebView>()

    @Before
    fun setUp() {
        // state that outlives a test: variant cache, settings context, tapp params, bus subscribers
        for (name in listOf("isChaynsAppCache", "isEnableSlidingQrScanner")) field(SlitteApp::class.java, name).set(null, null)
        field(SettingsManager::class.java, "INSTANCE").set(null, null)
        SlitteApp.removeTappURLParam(4711)
        TabManager.getINSTANCE().currentTappId = 0
        for (bus in listOf(EventBus.getInstance(), EventBus.getNotificationInstance())) {
            (field(bus.javaClass, "registered").get(bus) as Set<*>).toList().forEach { bus.unregister(it) }
        }
        PostRecordingWebViewShadow.posted = null
        activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        idle()
    }

    @After
    fun tearDown() = views.forEach { it.destroy() }

    fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    fun js(v: WebView): String? = shadowOf(v).lastEvaluatedJavascript
    fun url(v: WebView): String? = shadowOf(v).lastLoadedUrl
    fun post(event: Any) = EventBus.getInstance().post(event).also { idle() }
    fun pref(key: String, value: String?) =
        if (value == null) Preferences.removePreference(activity, key) else Preferences.setPreference(activity, key, value)

    fun view(url: String = "$t/c", extra: String = ""): ChaynsWebView {
        val fab = CounterFab(activity)
        val root = RelativeLayout(activity).apply { addView(FABProgressCircle(activity).apply { addView(fab) }, RelativeLayout.LayoutParams(99, 99)) }
        val tab = Gson().fromJson("""{"url":"$url","tappID":4711$extra}""", Tab::class.java)
        val v = ChaynsWebView(activity, null, null, fab, null, tab, IChaynsWebView.CallBridge { 0 })
        root.addView(v, 0)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(root)
        v.onResume()
        return keep(v)
    }

    fun keep(v: ChaynsWebView) = v.also { views += it }

    /** A page's call, made on a bridge thread as the web view makes it. */
    fun call(v: WebView, json: String) {
        val bridge = shadowOf(v).getJavascriptInterface("ChaynsCallInterface") as ChaynsCallInterface
        thread { bridge.jsonCall(json) }.join()
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebViewShadow::class])
class TappWebViewTest : TappWebViewTestBase() {

    @Test
    fun tappLoadsWithFilledUrlAndHeaders() {
        pref("PREF_LOGIN_TOKEN", "tok")
        val v = view("$t/p?cm=##colormode##&v=##version##&s=##siteid##", ""","sendAuthenticationHeader":true""")
        v.loadUrl((v.tag as Tab).url)
        assertEquals("$t/p?cm=0&v=7018&s=12345-67890", url(v))
        assertEquals("Bearer tok", shadowOf(v).lastAdditionalHttpHeaders["Authorization"])
    }

    @Test
    fun loadUrlRules() {
        pref("PREF_LOGIN_TOKEN", "tok")
        val v = view("http://t.example/a", ""","sendAuthenticationHeader":true""")
        SlitteApp.addTappURLParam(4711, "x=1")
        v.loadUrl("http://t.example/a")
        assertEquals("http://t.example/a?x=1", url(v))
        assertNull(shadowOf(v).lastAdditionalHttpHeaders["Authorization"])
        v.loadUrl("http://t.example/a?b=2")
        assertEquals("http://t.example/a?b=2&x=1", url(v))
        SlitteApp.removeTappURLParam(4711)

        v.loadUrl("$t/doc.pdf")
        assertEquals("http://docs.google.com/gview?embedded=true&url=$t/doc.pdf", url(v))
        v.loadUrl("javascript:go('##version##')")
        assertEquals("javascript:go('##version##')", url(v))
        v.loadUrl("$t/a##onactivate=onShow()##")
        v.chaynsWebView.tappVisibilityChanged("a", "b")
        assertEquals("""onShow("a|b")""", js(v))

        view("$t/post", ""","loadPostURL":true""").loadUrl("$t/post")
        assertEquals("$t/post" to "TobitAccessToken=tok", PostRecordingWebViewShadow.posted)

        pref("PREF_LOCATION_SETTINGS", """{"forceLogin":true}""")
        pref("PREF_WEB_TOKEN", "h." + Base64.encodeToString("""{"exp":1000}""".toByteArray(), Base64.NO_WRAP) + ".s")
        v.loadUrl("$t/never")
        assertEquals("$t/a##onactivate=onShow()##", url(v))
    }

    @Test
    fun reloadRules() {
        val v = view("$t/r")
        val tab = v.tag as Tab
        tab.isUrlLoaded = true
        SlitteApp.addTappCallback(4711, "cb()")
        v.reload()
        assertEquals("cb()", js(v))
        v.reload()
        assertNull(url(v))
        pref("PREF_LOGIN_TOKEN", "new")
        v.reload()
        assertEquals("$t/r", url(v))

        tab.url = "$t/r2##refresh##"
        v.reload()
        assertEquals(tab.url, url(v))
        tab.url = "$t/r3##refresh####norefresh##"
        v.reload()
        assertEquals("$t/r2##refresh##", url(v))
        v.chaynsWebViewClient.onReceivedError(v, -2, "offline", tab.url)
        v.reload()
        assertEquals(tab.url, url(v))
    }

    @Test
    fun backAndQrRules() {
        val v = view()
        assertFalse(v.canGoBack())
        v.initURLTabBackEvent("slitte://showbackbutton, onBack()")
        v.goBack()
        assertEquals("onBack()", js(v))
        v.initURLTabBackEvent("slitte://hidebackbutton")
        assertFalse(v.canGoBack())

        call(v, """{"callType":211.0,"callback":"adv"}""")
        call(v, """{"callType":210.0,"callback":"qr"}""")
        for (cb in listOf("adv", "qr")) {
            v.fireQRCodeResult(cb, null)
            idle()
            assertEquals("""$cb({"qrCode":"$cb","type":0});""", js(v))
        }
        v.loadUrl("$t/c")
        v.chaynsWebViewClient.onReceivedError(v, -2, "offline", "$t/c")
        v.fireQRCodeResult("c3", null)
        assertEquals("$t/c?tappAction=cc&ccUrl=c3", url(v))
    }

    @Test
    fun busEventsReachResumedTapp() {
        pref("PREF_WEB_TOKEN", "wtok")
        val v = view("$t/e")
        val header = activity.findViewById<TextView>(R.id.tvErrorHeader)
        for (online in listOf(false, true)) {
            post(OnNetworkChangeEvent(NetworkChangeResponse(online)))
            assertEquals(if (online) View.GONE else View.VISIBLE, header.visibility)
        }
        assertEquals("$t/e", url(v))
        post(OnPushArrivedEvent("{}"))
        assertTrue(js(v)!!.contains("chaynsEventPush.chaynsData = {};window.dispatchEvent(chaynsEventPush)"))

        val login = """{"state":"SUCCESS","token":"wtok"}"""
        val answers = listOf(221 to OnNFCCardRecognitionEvent(true) to """{"isConnected":true}""",
                220 to OnProCardEvent("RF1") to "\"RF1\"", 253 to OnFileUploadResultEvent("up") to "\"up\"",
                271 to OnDavidServerChangedEvent() to """{"serverSiteId":""}""",
                201 to OnConfirmLoginEvent(STATES.SUCCESS, "wtok") to login, 200 to OnLoggedInEvent(STATES.SUCCESS) to login)
        for ((req, json) in answers) {
            call(v, """{"callType":${req.first}.0,"callback":"c${req.first}"}""")
            post(req.second)
            assertEquals("c${req.first}($json);", js(v))
        }
        v.evaluateJavascript("x", null)
        post(OnLoggedInEvent(STATES.SUCCESS))
        assertEquals("x", js(v))
    }

    @Test
    fun loadCheckerRules() {
        val v = view("$t/l")
        val checker = shadowOf(v).getJavascriptInterface("LoadChecker") as ChaynsWebView.LoadChecker
        checker.childCount(0)
        idle(2)
        assertEquals("$t/l", url(v))
        checker.childCount(3)
        idle(2)
        assertEquals("javascript: LoadChecker.onLoaded(typeof chayns.env.isAndroid);", url(v))
        checker.onLoaded("boolean")
        assertEquals(true, activity.preLoadPagesStatus[4711])
        repeat(6) { checker.childCount(0) }
        assertNull(v.chaynsWebViewClient.rlServerErrorContainer)
        checker.childCount(0)
        assertEquals(View.VISIBLE, v.chaynsWebViewClient.rlServerErrorContainer?.visibility)
    }
}
