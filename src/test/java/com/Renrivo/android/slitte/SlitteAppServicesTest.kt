/*
 * Tests SlitteApp's start-up data clearing, its reaction to the process moving between background
 * and foreground, its companion helpers, dark mode and custom tabs. Each test resets SvcTestKit
 * state and points the https proxy properties at a closed local port. Requests that honour those
 * properties then fail at once unless a FixedHostsServer answers them, and tearDown clears the
 * properties. Private handler, runnable and socket fields are read through SvcTestKit.get.
 */
package com.Renrivo.android.slitte

import android.graphics.Color
import android.net.ConnectivityManager
import android.os.*
import android.provider.Browser
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.*
import androidx.lifecycle.Lifecycle.Event.*
import com.Renrivo.android.FixedHostsServer
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.SlitteApp.Companion as App
import com.Renrivo.android.slitte.SvcTestKit.app
import com.Renrivo.android.slitte.SvcTestKit.get
import com.Renrivo.android.slitte.SvcTestKit.prefs
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.isSamePerson
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.web.ChaynsCallsImpl
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.Renrivo.android.slitte.widgets.appwidget.AppWidgetDetails
import okhttp3.mockwebserver.MockResponse
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SlitteAppServicesTest {
    private val proxy = mapOf("https.proxyHost" to "127.0.0.1", "https.proxyPort" to "1") // https to a closed local port
    private fun activity() = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
    /**
     * Polls up to 50 times with 100 ms pauses, about five seconds, and returns without failing
     * either way. The assertion that follows decides the result.
     */
    private fun waitFor(done: () -> Boolean) = repeat(50) { if (!done()) Thread.sleep(100) }

    @Before
    fun setUp() = SvcTestKit.reset().also { proxy.forEach(System::setProperty) }

    @After
    fun tearDown() = proxy.keys.forEach(System::clearProperty)

    @Test
    fun startClearsDataOnlyForNewVersionOrLanguage() {
        // The file is rewritten before every restart, so its absence shows that a start cleared
        // the cache.
        val cached = File(app.cacheDir, "old.tmp")
        // Stores push person P and albums timestamp 5, applies the change, rewrites the cache file
        // and runs onCreate again. It then returns the five preference values in the order listed.
        fun restart(change: android.content.SharedPreferences.Editor.() -> Unit) = prefs.edit().putString("PREF_PUSH_PERSON_ID", "P")
            .putInt("PREF_ALBUMS_TIMESTAMP", 5).apply(change).commit().also { cached.writeText("x"); app.onCreate() }
            .let { listOf("PREF_PUSH_PERSON_ID", "PREF_ALBUMS_TIMESTAMP", "PREF_OLD_APP_VERSION", "PREF_OLD_APP_LANGUAGE", App.PREF_BLE_SCAN_UNIQUE_DEVICE_ID).map(prefs.all::get) }
        // The first restart fixes the stored BLE device id, and every later start must keep it.
        val id = restart {}.last()
        val lang = java.util.Locale.getDefault().displayLanguage
        // With the same version and language, the push person and timestamp survive, and the
        // version and current display language are stored.
        assertEquals(listOf("P", 5, 7018, lang, id), restart {})
        // A different stored language counts as a change: the push person becomes null, the
        // timestamp 0, and the current language is stored again.
        assertEquals(listOf(null, 0, 7018, lang, id), restart { putString("PREF_OLD_APP_LANGUAGE", "Klingon") })
        // The cache deletion is awaited because it is not finished when onCreate returns.
        waitFor { !cached.exists() }
        // cached.exists() is read before this restart rewrites the file, so false shows the
        // language change deleted it. A missing old version then clears data the same way.
        assertEquals(listOf(false, null, 0, 7018, lang, id), listOf(cached.exists()) + restart { remove("PREF_OLD_APP_VERSION") })
        // A widget list stored under APP_WIDGETS is read into appWidgetArray on start.
        app.getSharedPreferences("APP_WIDGETS", 0).edit().putString("APP_WIDGET_LIST", """[{"appWidgetId":7}]""").commit()
        app.onCreate()
        assertEquals(listOf(AppWidgetDetails(7)), App.appWidgetArray)
    }

    @Test
    fun backgroundAndForeground() {
        prefs.edit().putString("PREF_LOGIN_TOKEN", "t").putString("PREF_USER_DATA", """{"personId":"P"}""").putString("PREF_FCM_TOKEN", "f")
            .putString("PREF_PUSH_PERSON_ID", "O").putBoolean("PREF_INTERSOM_IS_SAME_USER", true).commit() // registered for another person
        val activity = activity()
        val login = LoginManager.getInstance()
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        // Holds, in order: the foreground flag, whether the login renew runnable is pending on its
        // handler, whether the badge socket exists, the hot-cards flag and the error header's
        // visibility.
        val state = { listOf(App.isAppForeground, (get(login, "handler") as Handler).hasCallbacks(get(login, "renewRunnable") as Runnable),
            get(activity, "badgesSocket") != null, App.isHotCardsChecked, activity.findViewById<View>(R.id.tvErrorHeader).visibility) }
        // ProcessLifecycleOwner is one per JVM, so observers added by apps of earlier tests are
        // removed and only this app reacts.
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        (get(registry, "observerMap") as Iterable<*>).map { (it as Map.Entry<*, *>).key } // apps of earlier tests
            .filter { it is SlitteApp && it !== app }.forEach { registry.removeObserver(it as LifecycleObserver) }
        // CREATED makes ON_START a valid next event for the registry.
        registry.currentState = Lifecycle.State.CREATED
        // Each event is followed by running all work posted to the main looper.
        fun move(event: Lifecycle.Event) = registry.handleLifecycleEvent(event).also { shadowOf(Looper.getMainLooper()).idle() }

        move(ON_START)
        // After an online start, the app is foreground and hot cards are checked, with no error
        // header, no renew pending and no badge socket.
        assertEquals(listOf(true, false, false, true, View.GONE), state())
        shadowOf(manager).setActiveNetworkInfo(null)
        // Stopping while offline clears the foreground and hot-cards flags and shows the error
        // header.
        move(ON_STOP)
        assertEquals(listOf(false, false, false, false, View.VISIBLE), state())
        // Going to the background while push is registered for another person starts a service,
        // which is awaited here.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val registration = shadowOf(app).nextStartedService
        assertEquals("PushRegistration", registration.getStringExtra("EXTRA_DATA_TYPE"))
        FixedHostsServer("push.example").use { hosts -> // the registration stores its person, so the person is the same again
            hosts.enqueue(MockResponse())
            // The captured registration intent is started and runs until the service stops itself.
            val service = Robolectric.buildService(SlitteDataService::class.java, registration).create().startCommand(0, 1).get()
            waitFor { shadowOf(service).isStoppedBySelf }
            assertEquals(listOf(true, "P", true), listOf(activity.isSamePerson(), prefs.getString("PREF_PUSH_PERSON_ID", null), prefs.getBoolean("PREF_INTERSOM_IS_SAME_USER", false)))
        }

        // With the network back, one tapp is stored and opened. Its view then loads another URL
        // and is flagged with a server error.
        shadowOf(manager).setActiveNetworkInfo(network)
        prefs.edit().putString("PREF_NAVIGATION_ITEMS", """[{"url":"https://a.example/t","tappID":4711}]""").commit()
        activity.findViewById<ViewGroup>(R.id.llTappBar).getChildAt(0).performClick()
        val tapp = (activity.currentWebView as ChaynsCallsImpl).chaynsWebView as ChaynsWebView // shown; its last load failed on the server
        tapp.loadUrl("https://a.example/other")
        tapp.chaynsWebViewClient.serverError = true
        move(ON_START)
        // On this start the renew is scheduled and the badge socket is open. The flagged tapp view
        // is loaded with its own tapp URL again.
        assertEquals(listOf(true, true, true, true, View.GONE), state())
        assertEquals("https://a.example/t", shadowOf(tapp).lastLoadedUrl)
        waitFor { ShadowLog.getLogsForTag("PageManager").isNotEmpty() } // the navigation request was made
        move(ON_STOP)
        // The pause lets work posted after stop run. The null then shows no further service was
        // started.
        Thread.sleep(300)
        assertEquals(listOf(false, false, false, false, View.GONE, null, true),
            state() + shadowOf(app).nextStartedService + ShadowLog.getLogsForTag("PageManager").isNotEmpty())
    }

    @Test
    fun helperRules() {
        // While serversMap is not empty only it is consulted, so "1" gives null. Once it is empty,
        // the David servers are used, and the ftp entry gives null.
        App.setDavidServers(mapOf("1" to "https://d.example/", "2" to "ftp://d.example/"))
        App.serversMap = mapOf("3" to "http://m.example/")
        val inMemory = listOf("1", "3").map(App::getDefaultDavidServerUrls)
        App.serversMap = emptyMap()
        assertEquals(listOf(null, "http://m.example/", "https://d.example/", null), inMemory + listOf("1", "2").map(App::getDefaultDavidServerUrls))
        // Clears whatever earlier tests left for tapp 5.
        App.removeTappURLParam(5)
        App.removeTappCallbacks(5)
        // A leading "?" or "&" is stripped and parameters are joined with "&". The repeated b=2
        // appears once, and callbacks are joined with ";".
        listOf("?a=1", "&b=2", "?b=2", "c=3").forEach { App.addTappURLParam(5, it) }
        listOf("a", "b").forEach { App.addTappCallback(5, it) }
        assertEquals(listOf("a=1&b=2&c=3", "a;b", "mychayns/7018 (App; 378; 12345-67890)"), listOf(App.getTappURLParam(5), App.getTappCallbacks(5), App.userAgent))

        // Nine palette colours map to scheme ids 4 through 11. The unknown 0x123456 gives 1, and
        // the default colour gives 4. OR with Color.BLACK adds full alpha, and PREF_COLOR_TEST
        // then replaces the default colour.
        val colors = listOf(0x0055A4, 0x37913C, 0xAC0000, 0x836849, 0xFF811A, 0x5E4883, 0x707FAF, 0x009EE0, 0x123456, App.getDefaultColorSchemeColor())
        prefs.edit().putInt("PREF_COLOR_TEST", Color.RED).commit()
        assertEquals(listOf(4, 5, 6, 7, 8, 9, 10, 11, 1, 4, Color.RED), colors.map { App.getColorSchemeID(it or Color.BLACK) } + App.getDefaultColorSchemeColor())
        // A six-character setup key yields a UUID, and a three-character key yields null.
        assertEquals(listOf("7a3e7a72-5bdb-405c-bc19-616263313233", null), listOf("abc123", "abc").map { App.setupKey = it; App.bleServiceUuid() })

        activity()
        // Stores a hidden -2 entry plus count tapps and returns the ids of the more view. Four
        // tapps leave it empty, while six put -2, 4, 5 and 6 there, because the bar holds four
        // items.
        fun more(count: Int) = prefs.edit().putString("PREF_NAVIGATION_ITEMS", (listOf("""{"tappID":-2,"hideFromMenu":true}""") +
            (1..count).map { """{"tappID":$it}""" }).toString()).commit().let { App.myChaynsMoreViewTapps().map { it.tappID } }
        assertEquals(listOf(emptyList<Int>(), listOf(-2, 4, 5, 6), 4), listOf(more(4), more(6), App.maxNumberOfItems))
        // The solid fa-home icon is drawn as a bitmap 24 pixels tall.
        assertEquals(24, App.faIconAsBitmap("fa-home", true, Iconify.FAIconStyle.SOLID)!!.height)
    }

    @Test
    fun darkModeAndCustomTab() {
        val activity = activity()
        // Under the default qualifiers the app is not in dark mode.
        val light = App.isDarkModeOn(app)
        RuntimeEnvironment.setQualifiers("+night")
        // With +night, isDarkModeOn follows the system even without a context. Turning off
        // PREF_ENABLE_SYSTEMCOLORMODE below makes it false.
        val night = App.isDarkModeOn(null)
        prefs.edit().putBoolean("PREF_ENABLE_SYSTEMCOLORMODE", false).putString("PREF_LOGIN_TOKEN", "t").commit()
        // Reads the Authorization header bundle of the started intent. It is "Bearer t" only when
        // addBundle is set and a login token exists.
        fun open(addBundle: Boolean) = App.openCustomTabIntent(activity, addBundle, "https://a.example/")
            .let { shadowOf(activity).nextStartedActivity.getBundleExtra(Browser.EXTRA_HEADERS)?.getString("Authorization") }
        val withToken = listOf(open(true), open(false))
        prefs.edit().remove("PREF_LOGIN_TOKEN").commit()
        assertEquals(listOf(false, true, false, "Bearer t", null, null), listOf(light, night, App.isDarkModeOn(app)) + withToken + open(true))
        val wrapper = WebDialogWrapper.getInstance()!!
        // Clearing webDialog makes the next call create a new dialog.
        SvcTestKit.set(wrapper, "webDialog")
        // With checkActivities on, starting an activity that nothing resolves throws. The custom
        // tab then falls back to a web dialog saying no browser exists.
        shadowOf(app).checkActivities(true)
        App.openCustomTabIntent(activity, false, "https://a.example/")
        assertTrue(get(get(wrapper, "webDialog")!!, "webDialogContent").toString().contains("No browser"))
    }
}
