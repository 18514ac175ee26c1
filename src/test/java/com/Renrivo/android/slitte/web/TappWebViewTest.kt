/*
 * Robolectric tests for tapps shown inside SlitteActivity: a tapp is opened by storing navigation
 * items and clicking its entry in the tapp row, and its ChaynsWebView is then checked for URL
 * filling, headers, reload and back rules, bus events, bridge calls, permission prompts and the
 * load checker. TappWebViewTestBase resets shared static state and bus subscribers before each
 * test and supplies the helpers, and PostRecordingWebViewShadow adds a record of postUrl. Bridge
 * calls run on their own thread, and every bus post or call is followed by an idle of the main
 * looper, so asserts see the state after all posted work.
 */
package com.Renrivo.android.slitte.web

import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.*
import android.webkit.PermissionRequest
import android.webkit.WebSettings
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
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import kotlin.concurrent.thread

/** Records postUrl, which the stock web view shadow does not. */
@Implements(WebView::class)
class PostRecordingWebViewShadow : ShadowWebView() {
    /**
     * Keeps only the latest post, its body decoded with the platform default charset; setUp clears
     * it.
     */
    @Implementation fun postUrl(url: String, data: ByteArray) { posted = url to String(data) }
    /**
     * Static because Robolectric creates the shadow instances itself, so tests reach the record
     * through the companion.
     */
    companion object { var posted: Pair<String, String>? = null }
}

/** The launcher activity started; [view] shows a tapp as the main screen does. */
abstract class TappWebViewTestBase {
    /**
     * Base origin of tapp URLs; the permission test treats it as the tapp's own host.
     */
    val t = "https://t.example"
    lateinit var activity: SlitteActivity
    /**
     * Views registered through keep are destroyed after each test.
     */
    private val views = mutableListOf<ChaynsWebView>()

    @Before
    fun setUp() {
        // state that outlives a test: variant cache, settings context, tapp params, bus subscribers
        for (name in listOf("isChaynsAppCache", "isEnableSlidingQrScanner")) field(SlitteApp::class.java, name).set(null, null)
        field(SettingsManager::class.java, "INSTANCE").set(null, null)
        // Drops URL params added for the default tapp id 4711 by an earlier test.
        SlitteApp.removeTappURLParam(4711)
        TabManager.getINSTANCE().currentTappId = 0
        // Every subscriber left on both buses is unregistered; the set is copied with toList first
        // because unregister changes it during the loop.
        for (bus in listOf(EventBus.getInstance(), EventBus.getNotificationInstance())) {
            (field(bus.javaClass, "registered").get(bus) as Set<*>).toList().forEach { bus.unregister(it) }
        }
        PostRecordingWebViewShadow.posted = null
        // The activity is built only after the reset so it reads clean state.
        activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        idle()
    }

    @After
    fun tearDown() = views.forEach { it.destroy() }

    fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    /**
     * idleFor advances the main looper clock by the given seconds and runs tasks that come due; 0
     * runs only what is already due.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    fun js(v: WebView): String? = shadowOf(v).lastEvaluatedJavascript
    fun url(v: WebView): String? = shadowOf(v).lastLoadedUrl
    /**
     * The idle lets handlers that post further work to the main thread finish before the caller
     * asserts.
     */
    fun post(event: Any) = EventBus.getInstance().post(event).also { idle() }
    /**
     * A null value removes the key, so one helper both sets and clears preferences.
     */
    fun pref(key: String, value: String?) =
        if (value == null) Preferences.removePreference(activity, key) else Preferences.setPreference(activity, key, value)

    val bar get() = activity.findViewById<ViewGroup>(R.id.llTappBar)
    /**
     * Every row child is taken as a TextView; the cast fails for any other view.
     */
    fun titles() = (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text.toString() }
    /**
     * Unwraps the activity's current web view through ChaynsCallsImpl; both casts must hold.
     */
    fun shown() = (activity.currentWebView as ChaynsCallsImpl).chaynsWebView as ChaynsWebView

    /** Tapp [id] as the site's only navigation item, tapped in the main screen's row. */
    fun view(url: String = "$t/c", extra: String = "", id: Int = 4711): ChaynsWebView {
        // Storing the item rebuilds the row, so child 0 is this tapp; extra is raw JSON placed
        // inside the object and must start with a comma.
        pref("PREF_NAVIGATION_ITEMS", """[{"url":"$url","tappID":$id,"name":"T"$extra}]""")
        bar.getChildAt(0).performClick()
        idle()
        return shown()
    }

    fun keep(v: ChaynsWebView) = v.also { views += it }

    /** A page's call, made on a bridge thread as the web view makes it. */
    fun call(v: WebView, json: String) {
        // The bridge object is looked up by the name it was registered under.
        val bridge = shadowOf(v).getJavascriptInterface("ChaynsCallInterface") as ChaynsCallInterface
        // join waits for the call to finish on its own thread before the looper runs what the call
        // posted.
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
        // Every ##...## placeholder is replaced in place before the load, and
        // sendAuthenticationHeader adds the bearer token.
        val v = view("$t/p?cm=##colormode##&v=##version##&s=##siteid##", ""","sendAuthenticationHeader":true""")
        assertEquals("$t/p?cm=0&v=7018&s=12345-67890", url(v))
        assertEquals("Bearer tok", shadowOf(v).lastAdditionalHttpHeaders["Authorization"])
        // Opening the tapp shows its container and records 4711 as the current tapp id.
        assertEquals(listOf(View.VISIBLE, 4711), listOf(activity.findViewById<View>(R.id.rlTappContainer).visibility, SlitteApp.getCurrentTappId()))
    }

    @Test
    fun rowShowsTheTappsThatFitAndAMoreEntry() {
        assertEquals(View.GONE, bar.visibility)
        // Seven items: one hidden from the menu and six normal ones; only three fit the row, so
        // the fourth entry is More.
        pref("PREF_NAVIGATION_ITEMS", (listOf("""{"tappID":-2,"name":"M","hideFromMenu":true}""") + (1..6).map { """{"tappID":$it,"name":"T$it","url":"$t/$it"}""" }).toString())
        assertEquals(listOf("T1", "T2", "T3", "More"), titles())
        bar.getChildAt(3).performClick()
        val more = ShadowPopupMenu.getLatestPopupMenu()
        // The popup lists the hidden item first, then the tapps that did not fit.
        assertEquals(listOf("M", "T4", "T5", "T6"), (0 until more.menu.size()).map { more.menu.getItem(it).title.toString() })
        // Index 2 of the popup is T5, so its URL loads.
        shadowOf(more).onMenuItemClickListener.onMenuItemClick(more.menu.getItem(2))
        assertEquals("$t/5", url(shown()))
    }

    @Test
    @Config(qualifiers = "mcc001")
    fun otherVariantRowAndSelectTapp() {
        assertEquals(View.GONE, bar.visibility)
        // In this variant PREF_TAPPS drives the row; a tapp with displayed false stays out of the
        // row but can still be selected by id.
        pref("PREF_TAPPS", """[{"url":"$t/a","tappID":1,"name":"A"},{"url":"$t/b?v=##version##","tappID":2,"displayed":false}]""")
        assertEquals(listOf("A"), titles())
        // Selecting by id appends the given parameter after the filled URL.
        activity.selectTappJavascript(2, "p=1")
        val v = shown()
        assertEquals("$t/b?v=7018&p=1", url(v))
        bar.getChildAt(0).performClick()
        // Clicking A loads its page and hides the container of tapp 2's view.
        assertEquals(listOf("$t/a", View.GONE), listOf(url(shown()), (v.parent as View).visibility))
        // shown again, not made again
        activity.selectTappJavascript(2, "q=2")
        assertSame(v, shown())
        // The kept view gets the new parameter appended after the earlier one, giving p=1&q=2.
        assertEquals("$t/b?v=7018&p=1&q=2", url(v))
    }

    @Test
    fun backGoesToTheTappThenToTheSite() {
        val v = view()
        // The showbackbutton URL registers onBack() as the page's handler, so back runs it in the
        // page instead of leaving the tapp.
        v.initURLTabBackEvent("slitte://showbackbutton, onBack()")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("onBack()", js(v))
        // hidebackbutton clears the handler: back closes the tapp container and the site's web
        // view becomes current again, and one more back finishes the activity.
        v.initURLTabBackEvent("slitte://hidebackbutton")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlTappContainer).visibility)
        assertSame(activity.navigationManager!!.openChaynsLocationFragment!!.webView!!.chaynsWebView, activity.currentWebView)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadUrlRules() {
        pref("PREF_LOGIN_TOKEN", "tok")
        // An http tapp URL with auth on: the token is withheld over plain http.
        val v = view("http://t.example/a", ""","sendAuthenticationHeader":true""")
        // Params added for tapp 4711 are joined with ? or &, depending on whether the URL already
        // has a query.
        SlitteApp.addTappURLParam(4711, "x=1")
        v.loadUrl("http://t.example/a")
        assertEquals("http://t.example/a?x=1", url(v))
        assertNull(shadowOf(v).lastAdditionalHttpHeaders["Authorization"])
        v.loadUrl("http://t.example/a?b=2")
        assertEquals("http://t.example/a?b=2&x=1", url(v))
        SlitteApp.removeTappURLParam(4711)

        // A .pdf URL is wrapped into a document viewer URL rather than loaded directly.
        v.loadUrl("$t/doc.pdf")
        assertEquals("http://docs.google.com/gview?embedded=true&url=$t/doc.pdf", url(v))
        // javascript: URLs pass through unfilled, placeholders included.
        v.loadUrl("javascript:go('##version##')")
        assertEquals("javascript:go('##version##')", url(v))
        // ##onactivate=...## names a function the view calls on a visibility change with both
        // values joined by a bar, here onShow("a|b").
        v.loadUrl("$t/a##onactivate=onShow()##")
        v.chaynsWebView.tappVisibilityChanged("a", "b")
        assertEquals("""onShow("a|b")""", js(v))

        // A second tapp, id 4712, with loadPostURL sends the login token as the form body of a
        // POST instead of a GET.
        view("$t/post", ""","loadPostURL":true""", 4712).loadUrl("$t/post")
        assertEquals("$t/post" to "TobitAccessToken=tok", PostRecordingWebViewShadow.posted)

        // With forceLogin on and a web token whose exp claim of 1000 is long past, loadUrl is
        // refused and the last loaded URL stays.
        pref("PREF_LOCATION_SETTINGS", """{"forceLogin":true}""")
        pref("PREF_WEB_TOKEN", "h." + Base64.encodeToString("""{"exp":1000}""".toByteArray(), Base64.NO_WRAP) + ".s")
        v.loadUrl("$t/never")
        assertEquals("$t/a##onactivate=onShow()##", url(v))
    }

    @Test
    fun reloadRules() {
        val v = view("$t/r")
        // The Tab tag holds the load state and the current URL; marking it loaded with a changed
        // URL sets up the reload cases.
        val tab = v.tag as Tab
        tab.isUrlLoaded = true
        tab.url = "$t/r1"
        // A registered callback is run by the next reload instead of a load, and only once: the
        // following reload loads the first URL again, while a changed login token makes reload
        // load the tab's current URL.
        SlitteApp.addTappCallback(4711, "cb()")
        v.reload()
        assertEquals("cb()", js(v))
        v.reload()
        assertEquals("$t/r", url(v))
        pref("PREF_LOGIN_TOKEN", "new")
        v.reload()
        assertEquals("$t/r1", url(v))

        // ##refresh## makes reload load tab.url; with ##norefresh## after it nothing new loads and
        // the previous URL stays.
        tab.url = "$t/r2##refresh##"
        v.reload()
        assertEquals(tab.url, url(v))
        tab.url = "$t/r3##refresh####norefresh##"
        v.reload()
        assertEquals("$t/r2##refresh##", url(v))
        // After a load error, reload retries the tab's URL even with ##norefresh##.
        v.chaynsWebViewClient.onReceivedError(v, -2, "offline", tab.url)
        v.reload()
        assertEquals(tab.url, url(v))
    }

    @Test
    fun qrRules() {
        val v = view()
        // Call types 211 and 210 each leave a pending QR callback; a result fired under a
        // callback's name is answered as that function with qrCode and type 0.
        call(v, """{"callType":211.0,"callback":"adv"}""")
        call(v, """{"callType":210.0,"callback":"qr"}""")
        for (cb in listOf("adv", "qr")) {
            v.fireQRCodeResult(cb, null)
            idle()
            assertEquals("""$cb({"qrCode":"$cb","type":0});""", js(v))
        }
        // After the page fails to load, a QR result becomes a tappAction URL on the tapp's own
        // address instead of a script call.
        v.loadUrl("$t/c")
        v.chaynsWebViewClient.onReceivedError(v, -2, "offline", "$t/c")
        v.fireQRCodeResult("c3", null)
        assertEquals("$t/c?tappAction=cc&ccUrl=c3", url(v))
    }

    @Test
    fun busEventsReachResumedTapp() {
        pref("PREF_WEB_TOKEN", "wtok")
        val v = view("$t/e")
        (v.tag as Tab).url = "$t/e2"
        val header = activity.findViewById<TextView>(R.id.tvErrorHeader)
        // Offline shows the error header and online hides it again; going back online also loads
        // the tab's current URL.
        for (online in listOf(false, true)) {
            post(OnNetworkChangeEvent(NetworkChangeResponse(online)))
            assertEquals(if (online) View.GONE else View.VISIBLE, header.visibility)
        }
        assertEquals("$t/e2", url(v))
        // A push event is dispatched into the page as a chaynsEventPush DOM event carrying the
        // payload.
        post(OnPushArrivedEvent("{}"))
        assertTrue(js(v)!!.contains("chaynsEventPush.chaynsData = {};window.dispatchEvent(chaynsEventPush)"))

        val login = """{"state":"SUCCESS","token":"wtok"}"""
        // Each entry pairs a call type with the bus event that answers it and the JSON its
        // callback must get; both login events answer with the stored web token.
        val answers = listOf(221 to OnNFCCardRecognitionEvent(true) to """{"isConnected":true}""",
                220 to OnProCardEvent("RF1") to "\"RF1\"", 253 to OnFileUploadResultEvent("up") to "\"up\"",
                271 to OnDavidServerChangedEvent() to """{"serverSiteId":""}""",
                201 to OnConfirmLoginEvent(STATES.SUCCESS, "wtok") to login, 200 to OnLoggedInEvent(STATES.SUCCESS) to login)
        for ((req, json) in answers) {
            // Registers the callback named c plus the call type, the name the answer must use.
            call(v, """{"callType":${req.first}.0,"callback":"c${req.first}"}""")
            post(req.second)
            assertEquals("c${req.first}($json);", js(v))
        }
        // With no login callback pending, a login event evaluates nothing, so the last script
        // stays x.
        v.evaluateJavascript("x", null)
        post(OnLoggedInEvent(STATES.SUCCESS))
        assertEquals("x", js(v))

        // With the connect flag set, a login event calls facebookLogin with the stored id and the
        // user's full name, the apostrophe escaped for the script string.
        pref("PREF_FB_ID", "7")
        pref("PREF_USER_DATA", """{"firstName":"Ann","lastName":"O'Neil"}""")
        v.hasInitiateFacebookConnect = true
        post(OnLoggedInEvent(STATES.SUCCESS))
        assertEquals("""facebookLogin('"7","Ann O\'Neil","0"')""", js(v))
    }

    @Test
    fun onlyTheTappsHostGetsCameraMicrophoneAndLocation() {
        val v = view()
        val chrome = shadowOf(v).webChromeClient
        val answers = mutableListOf<Any>()
        // The tapp's own host is granted both capture resources and location; another host is
        // denied both.
        for (origin in listOf("$t/", "https://other.example/")) {
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { answers += resources.size }
                override fun deny() { answers += "denied" }
            })
            chrome.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> answers += allow }
        }
        idle()
        assertEquals(listOf(2, true, "denied", false), answers)
        // no plain http content in a secure tapp page
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, v.settings.mixedContentMode)
    }

    @Test
    fun loadCheckerRules() {
        val v = view("$t/l")
        (v.tag as Tab).url = "$t/l2"
        // A count of 0 reloads the tab's URL after two seconds; a non-zero count probes the bridge
        // with a script URL, and onLoaded with "boolean" marks tapp 4711 as preloaded.
        val checker = shadowOf(v).getJavascriptInterface("LoadChecker") as ChaynsWebView.LoadChecker
        checker.childCount(0)
        idle(2)
        assertEquals("$t/l2", url(v))
        checker.childCount(3)
        idle(2)
        assertEquals("javascript: LoadChecker.onLoaded(typeof chayns.env.isAndroid);", url(v))
        checker.onLoaded("boolean")
        assertEquals(true, activity.preLoadPagesStatus[4711])
        // Six more empty counts leave the server error view uncreated; one more shows it.
        repeat(6) { checker.childCount(0) }
        assertNull(v.chaynsWebViewClient.rlServerErrorContainer)
        checker.childCount(0)
        assertEquals(View.VISIBLE, v.chaynsWebViewClient.rlServerErrorContainer?.visibility)
    }
}
