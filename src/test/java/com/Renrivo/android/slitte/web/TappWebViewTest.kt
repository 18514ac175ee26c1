package com.Renrivo.android.slitte.web

import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall.STATES
import com.Renrivo.android.chayns.calls.data.NetworkChangeResponse
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.*
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.widgets.CounterFab
import com.github.jorgecastilloprz.FABProgressCircle
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import kotlin.concurrent.thread

/** Records postUrl, which the stock web view shadow does not. */
@Implements(WebView::class)
class PostRecordingWebViewShadow : ShadowWebView() {
    @Implementation
    fun postUrl(url: String, data: ByteArray) { posted = url to String(data) }
    companion object { var posted: Pair<String, String>? = null }
}

/** A tapp web view in the launcher activity, with its FAB, as the main screen hosts it. */
internal object TappFixture {
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    fun pref(key: String, value: String?) = RuntimeEnvironment.getApplication().let {
        if (value == null) Preferences.removePreference(it, key) else Preferences.setPreference(it, key, value)
    }
    fun jwt(exp: Long) = "h." + Base64.encodeToString("{\"exp\":$exp}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + ".s"
    fun tab(url: String, extra: String = "") = Gson().fromJson("{\"url\":\"$url\",\"tappID\":4711$extra}", Tab::class.java)
    fun js(v: WebView): String? = shadowOf(v).lastEvaluatedJavascript
    fun url(v: WebView): String? = shadowOf(v).lastLoadedUrl

    /** Singletons that outlive a test: variant cache, settings context, tapp state, bus subscribers. */
    fun reset() {
        for (name in listOf("isChaynsAppCache", "isEnableSlidingQrScanner")) {
            SlitteApp::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        SettingsManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        SlitteApp.removeTappURLParam(4711)
        SlitteApp.removeTappCallbacks(4711)
        TabManager.getINSTANCE().currentTappId = 0
        for (bus in listOf(EventBus.getInstance(), EventBus.getNotificationInstance())) {
            (bus.javaClass.getDeclaredField("registered").apply { isAccessible = true }.get(bus) as Set<*>).toList().forEach { bus.unregister(it) }
        }
        PostRecordingWebViewShadow.posted = null
    }

    fun activity(): SlitteActivity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get().also { idle() }

    fun view(activity: SlitteActivity, tab: Tab): ChaynsWebView {
        val root = RelativeLayout(activity)
        val fab = CounterFab(activity)
        root.addView(FABProgressCircle(activity).apply { addView(fab) }, RelativeLayout.LayoutParams(100, 100))
        val v = ChaynsWebView(activity, null, null, fab, null, tab, IChaynsWebView.CallBridge { 0 })
        root.addView(v, 0)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(root)
        v.onResume()
        return v
    }

    /** A page's call, made on a bridge thread as the web view makes it. */
    fun call(v: WebView, json: String) {
        val bridge = shadowOf(v).getJavascriptInterface("ChaynsCallInterface") as ChaynsCallInterface
        thread { bridge.jsonCall(json) }.join()
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebViewShadow::class])
class TappWebViewTest {
    private val views = mutableListOf<ChaynsWebView>()
    private lateinit var activity: SlitteActivity

    @Before
    fun setUp() {
        TappFixture.reset()
        activity = TappFixture.activity()
    }

    @After
    fun tearDown() = views.forEach { it.destroy() }

    private fun view(url: String, extra: String = "") = TappFixture.view(activity, TappFixture.tab(url, extra)).also { views += it }
    private fun url(v: ChaynsWebView) = TappFixture.url(v)
    private fun js(v: ChaynsWebView) = TappFixture.js(v)

    @Test
    fun tappLoadsWithFilledUrlAndHeaders() {
        TappFixture.pref("PREF_LOGIN_TOKEN", "tok")
        val v = view("https://tapp.example/p?cm=##colormode##&v=##version##&s=##siteid##", ",\"sendAuthenticationHeader\":true")
        v.loadUrl((v.tag as Tab).url)
        assertEquals("https://tapp.example/p?cm=0&v=7018&s=12345-67890", url(v))
        assertEquals("Bearer tok", shadowOf(v).lastAdditionalHttpHeaders["Authorization"])
    }

    @Test
    fun loadUrlRules() {
        TappFixture.pref("PREF_LOGIN_TOKEN", "tok")
        val v = view("http://tapp.example/a", ",\"sendAuthenticationHeader\":true")
        SlitteApp.addTappURLParam(4711, "x=1")
        v.loadUrl("http://tapp.example/a")
        assertEquals("http://tapp.example/a?x=1", url(v))
        assertNull(shadowOf(v).lastAdditionalHttpHeaders["Authorization"])
        v.loadUrl("http://tapp.example/a?b=2")
        assertEquals("http://tapp.example/a?b=2&x=1", url(v))
        SlitteApp.removeTappURLParam(4711)

        v.loadUrl("https://files.example/doc.pdf")
        assertEquals("http://docs.google.com/gview?embedded=true&url=https://files.example/doc.pdf", url(v))
        v.loadUrl("javascript:go('##version##')")
        assertEquals("javascript:go('##version##')", url(v))
        v.loadUrl("https://tapp.example/a##onactivate=onShow()##")
        v.chaynsWebView.tappVisibilityChanged("a", "b")
        assertEquals("onShow(\"a|b\")", js(v))

        val post = view("https://tapp.example/post", ",\"loadPostURL\":true")
        post.loadUrl("https://tapp.example/post")
        assertEquals("https://tapp.example/post" to "TobitAccessToken=tok", PostRecordingWebViewShadow.posted)

        TappFixture.pref("PREF_LOCATION_SETTINGS", "{\"forceLogin\":true}")
        TappFixture.pref("PREF_WEB_TOKEN", TappFixture.jwt(1000))
        v.loadUrl("https://tapp.example/never")
        assertEquals("https://tapp.example/a##onactivate=onShow()##", url(v))
    }

    @Test
    @Config(qualifiers = "mcc001")
    fun otherVariantLoadsPostTabByGetAndIsNoChaynsWeb() {
        TappFixture.pref("PREF_LOGIN_TOKEN", "tok")
        val v = view("https://tapp.example/post", ",\"loadPostURL\":true")
        v.loadUrl("https://tapp.example/post")
        assertNull(PostRecordingWebViewShadow.posted)
        assertEquals("https://tapp.example/post", url(v))
        assertFalse(v.chaynsWebView.isChaynsWeb)
    }

    @Test
    fun reloadRules() {
        val v = view("https://tapp.example/r")
        val tab = v.tag as Tab
        tab.isUrlLoaded = true
        SlitteApp.addTappCallback(4711, "cb()")
        v.reload()
        assertEquals("cb()", js(v))
        assertNull(url(v))
        v.reload()
        assertNull(url(v))

        TappFixture.pref("PREF_LOGIN_TOKEN", "new")
        v.reload()
        assertEquals("https://tapp.example/r", url(v))

        tab.url = "https://tapp.example/r2##refresh##"
        v.reload()
        assertEquals(tab.url, url(v))
        tab.url = "https://tapp.example/r3##refresh####norefresh##"
        v.reload()
        assertEquals("https://tapp.example/r2##refresh##", url(v))
        v.chaynsWebViewClient.onReceivedError(v, -2, "offline", tab.url)
        v.reload()
        assertEquals(tab.url, url(v))
    }

    @Test
    fun backAndQrRules() {
        val v = view("https://tapp.example/b")
        assertFalse(v.canGoBack())
        v.initURLTabBackEvent("slitte://showbackbutton, onBack()")
        assertTrue(v.canGoBack())
        v.goBack()
        assertEquals("onBack()", js(v))
        v.initURLTabBackEvent("slitte://hidebackbutton")
        assertFalse(v.canGoBack())

        TappFixture.call(v, """{"callType":211.0,"callback":"window.adv"}""")
        TappFixture.call(v, """{"callType":210.0,"callback":"window.qr"}""")
        v.fireQRCodeResult("c1", null)
        TappFixture.idle()
        assertEquals("window.adv({\"qrCode\":\"c1\",\"type\":0});", js(v))
        v.fireQRCodeResult("c2", null)
        TappFixture.idle()
        assertEquals("window.qr({\"qrCode\":\"c2\",\"type\":0});", js(v))

        v.loadUrl("https://tapp.example/b")
        v.chaynsWebViewClient.onReceivedError(v, -2, "offline", "https://tapp.example/b")
        v.fireQRCodeResult("c3", null)
        assertEquals("https://tapp.example/b?tappAction=cc&ccUrl=c3", url(v))
    }

    @Test
    fun busEventsReachResumedTapp() {
        TappFixture.pref("PREF_WEB_TOKEN", "wtok")
        val v = view("https://tapp.example/e")
        val header = activity.findViewById<TextView>(R.id.tvErrorHeader)
        EventBus.getInstance().post(OnNetworkChangeEvent(NetworkChangeResponse(false)))
        TappFixture.idle()
        assertEquals(View.VISIBLE, header.visibility)
        EventBus.getInstance().post(OnNetworkChangeEvent(NetworkChangeResponse(true)))
        TappFixture.idle()
        assertEquals(View.GONE, header.visibility)
        assertEquals("https://tapp.example/e", url(v))

        EventBus.getInstance().post(OnPushArrivedEvent("{\"m\":1}"))
        TappFixture.idle()
        assertTrue(js(v)!!.contains("chaynsEventPush.chaynsData = {\"m\":1};window.dispatchEvent(chaynsEventPush)"))

        val answers = listOf(
                Triple(200, OnLoggedInEvent(STATES.SUCCESS), "{\"state\":\"SUCCESS\",\"token\":\"wtok\"}"),
                Triple(221, OnNFCCardRecognitionEvent(true), "{\"isConnected\":true}"),
                Triple(220, OnProCardEvent("RF1"), "\"RF1\""),
                Triple(253, OnFileUploadResultEvent("up"), "\"up\""),
                Triple(271, OnDavidServerChangedEvent(), "{\"serverSiteId\":\"\"}"),
                Triple(201, OnConfirmLoginEvent(STATES.ALREADY_LOGGED_IN, "c"), "{\"state\":\"ALREADY_LOGGED_IN\",\"token\":\"c\"}"))
        for ((id, event, json) in answers) {
            TappFixture.call(v, """{"callType":$id.0,"callback":"window.c$id"}""")
            EventBus.getInstance().post(event)
            TappFixture.idle()
            assertEquals("window.c$id($json);", js(v))
        }
        EventBus.getInstance().post(OnLoggedInEvent(STATES.SUCCESS))
        TappFixture.idle()
        assertEquals("window.c201({\"state\":\"ALREADY_LOGGED_IN\",\"token\":\"c\"});", js(v))
    }

    @Test
    fun loadCheckerRules() {
        val v = view("https://tapp.example/l")
        val checker = shadowOf(v).getJavascriptInterface("LoadChecker") as ChaynsWebView.LoadChecker
        checker.childCount(0)
        TappFixture.idle(2)
        assertEquals("https://tapp.example/l", url(v))
        checker.childCount(3)
        TappFixture.idle(2)
        assertEquals("javascript: LoadChecker.onLoaded(typeof chayns.env.isAndroid);", url(v))
        checker.onLoaded("boolean")
        assertEquals(true, activity.preLoadPagesStatus[4711])
        repeat(6) { checker.childCount(0) }
        assertNull(v.chaynsWebViewClient.rlServerErrorContainer)
        checker.childCount(0)
        TappFixture.idle()
        assertEquals(View.VISIBLE, v.chaynsWebViewClient.rlServerErrorContainer?.visibility)
    }
}
