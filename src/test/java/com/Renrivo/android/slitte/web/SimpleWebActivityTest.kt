/*
 * Robolectric tests that start SimpleWebActivity with the URL, auth and title extras and check
 * what its ChaynsLocationWebView receives: the built URL, the headers, how its client handles
 * links and SSL errors, how back and menu items behave, and which colours come from night mode or
 * stored site settings. Each test builds a fresh activity through controller or start, which drain
 * the main looper so posted work has run before the asserts. setUp clears static singletons by
 * reflection and stores a login token, so every test starts from the same process state whatever
 * the order.
 */
package com.Renrivo.android.slitte.web

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.children
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SimpleWebActivityTest {
    /**
     * Read on each access rather than kept, since Robolectric gives every test a new application
     * object.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Static caches outlive a test in the same class loader, so the variant flag, the last
        // activity instance and the settings singleton are nulled to be resolved anew;
        // getDeclaredField throws if a field name no longer matches the class.
        listOf(SlitteApp::class.java to "isChaynsAppCache", SlitteActivity::class.java to "currentInstance",
            SettingsManager::class.java to "INSTANCE").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        // Stored token that later assertions expect back as "Bearer tok" in the Authorization
        // header.
        Preferences.setPreference(app, "PREF_LOGIN_TOKEN", "tok")
    }

    /**
     * setup() runs create, start and resume; url may be null or empty to reach the path that loads
     * nothing, and auth switches the Authorization header on or off.
     */
    private fun controller(url: String? = "example.org/a", auth: Boolean = true) =
        Robolectric.buildActivity(SimpleWebActivity::class.java, Intent(app, SimpleWebActivity::class.java)
            .putExtra("INTENT_EXTRA_URL_EXTERN", url).putExtra("INTENT_EXTRA_SEND_AUTH", auth)
            .putExtra("INTENT_EXTRA_TITLE", "Imprint")).setup()

    /**
     * Idling the main looper runs what the activity posted during setup, such as the page load,
     * before the caller reads the web view.
     */
    private fun start(url: String? = "example.org/a", auth: Boolean = true) =
        controller(url, auth).get().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The web view is the first ChaynsLocationWebView child of the swipe container; first() throws
     * if there is none.
     */
    private fun SimpleWebActivity.webView() =
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).children.filterIsInstance<ChaynsLocationWebView>().first()

    /**
     * The cast fails if the overlay's background is not a plain ColorDrawable.
     */
    private fun SimpleWebActivity.overlay() = (findViewById<View>(R.id.vContainerOverlay).background as ColorDrawable).color

    @Test
    fun startLoadsTheUrlWithItsHeaders() {
        val activity = start()
        val web = shadowOf(activity.webView())
        // The scheme-less extra gets https and a deviceColorMode parameter appended, 0 in the
        // default configuration.
        assertEquals("https://example.org/a?deviceColorMode=0", web.lastLoadedUrl)
        assertEquals(mapOf("Authorization" to "Bearer tok", "X-mychanys" to "7018"), web.lastAdditionalHttpHeaders)
        assertEquals("Imprint", activity.supportActionBar!!.title.toString())

        // Without auth only the version header remains; an empty or a null URL leads to no load at
        // all.
        assertEquals(mapOf("X-mychanys" to "7018"), shadowOf(start(auth = false).webView()).lastAdditionalHttpHeaders)
        assertNull(shadowOf(start(url = "").webView()).lastLoadedUrl)
        assertNull(shadowOf(start(url = null).webView()).lastLoadedUrl)
    }

    @Test
    fun refreshSendsTheTokenOnlyToTheStartHostAndAPausedScreenHearsNoBus() {
        val started = controller()
        val webView = started.get().webView()
        // The refresh listener is a private field of SwipeRefreshLayout, read by reflection so a
        // refresh can be fired without a swipe gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(started.get().findViewById(R.id.swipeContainer)) as SwipeRefreshLayout.OnRefreshListener
        // Each pair loads a page, then refreshes: a foreign host gets no token, while the start
        // host example.org gets it again even on another path.
        for ((link, token) in listOf("http://other.example/b" to null, "https://example.org/c" to "Bearer tok")) {
            webView.loadUrl(link)
            refresh.onRefresh()
            assertEquals(token, shadowOf(webView).lastAdditionalHttpHeaders["Authorization"])
        }
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        // The margin is set by hand before pausing; a keyboard event on the notification bus must
        // leave it at 30, showing that a paused activity no longer reacts.
        val main = started.get().findViewById<View>(R.id.mainLayout)
        (main.layoutParams as FrameLayout.LayoutParams).bottomMargin = 30
        started.pause()
        EventBus.getNotificationInstance().post(OnShowKeyboardEvent(true, 100))
        assertEquals(30, (main.layoutParams as FrameLayout.LayoutParams).bottomMargin)
    }

    @Test
    fun linksOpenAppsOrLoadInPlaceAndSslErrorsCancel() {
        val activity = start()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // tel: links are consumed and start a dial intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        // With activity checking on, the dial intent has no handler to resolve to; the link must
        // still be consumed.
        shadowOf(app).checkActivities(true) // no dialer
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123"))
        shadowOf(app).checkActivities(false)
        // The address list is split at commas into EXTRA_EMAIL, and the cc, subject and body query
        // parts go to their own extras.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@x.org,b@x.org?cc=c@x.org&subject=S&body=B"))
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertArrayEquals(arrayOf("a@x.org", "b@x.org"), it.getStringArrayExtra(Intent.EXTRA_EMAIL))
            assertArrayEquals(arrayOf("c@x.org"), it.getStringArrayExtra(Intent.EXTRA_CC))
            assertEquals("S", it.getStringExtra(Intent.EXTRA_SUBJECT))
            assertEquals("B", it.getStringExtra(Intent.EXTRA_TEXT))
        }
        // App-scheme and market links are consumed too, but unlike tel and mailto they start no
        // activity here.
        assertTrue(client.shouldOverrideUrlLoading(webView, "chayns-60021-08989://tapp?id=1"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Web links return false so the web view loads them in place, over http as well as https.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/c"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.org/c"))

        // The shadow handler records cancel calls; an untrusted certificate must cancel the load.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://x"))
        assertTrue(shadowOf(handler).wasCancelCalled())
    }

    @Test
    fun backGoesBackInThePageElseFinishesAndAnyOptionFinishes() {
        val activity = start()
        // History is faked through the shadow: back steps the page back once and keeps the
        // activity open.
        shadowOf(activity.webView()).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView()).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        val other = start()
        // An arbitrary item id: any selected option finishes the activity.
        other.onOptionsItemSelected(RoboMenuItem(42))
        assertTrue(other.isFinishing)
    }

    @Test
    fun appVariantColoursFollowNightMode() {
        // In the default variant the overlay and the status bar share one fixed light colour, and
        // one fixed dark colour once the night qualifier is added.
        val light = start()
        assertEquals(Color.parseColor("#F9F9F9"), light.overlay())
        assertEquals(Color.parseColor("#F9F9F9"), light.window.statusBarColor)
        RuntimeEnvironment.setQualifiers("+night")
        val dark = start()
        assertEquals(Color.parseColor("#1E1E1E"), dark.overlay())
        assertEquals(Color.parseColor("#1E1E1E"), dark.window.statusBarColor)
    }

    @Test
    @Config(qualifiers = "mcc001")
    fun otherVariantUsesTheSiteDesign() {
        // The root takes the site's backgroundColor and the overlay is the light canvas colour at
        // canvasOpacity: 0.5 × 255 = 127.5, rounded to alpha 128.
        Preferences.setPreference(app, "PREF_LOCATION_SETTINGS",
            "{\"colorMode\":0,\"design\":{\"backgroundColor\":\"#123456\",\"canvasOpacity\":0.5}}")
        val colored = start()
        assertEquals(Color.parseColor("#123456"), (colored.findViewById<View>(R.id.rlRoot).background as ColorDrawable).color)
        assertEquals(Color.argb(128, 0xF9, 0xF9, 0xF9), colored.overlay())

        // A 64×32 PNG written at the background image path is shown in ivContainerBg; the width of
        // 64 identifies this bitmap.
        val image = File(FileManager.getImagePath(app, FileManager.eImageTypes.BackgroundImage, "app_background.png"))
        image.parentFile!!.mkdirs()
        ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", image)
        // With colorMode 1 and opacity 0.25 the overlay is the ColorManager toolbar colour at
        // alpha 64 (0.25 × 255 = 63.75, rounded).
        Preferences.setPreference(app, "PREF_LOCATION_SETTINGS", "{\"colorMode\":1,\"design\":{\"canvasOpacity\":0.25}}")
        val pictured = start()
        assertEquals(64, (pictured.findViewById<ImageView>(R.id.ivContainerBg).drawable as BitmapDrawable).bitmap.width)
        val toolbar = ColorManager.getINSTANCE().toolbar
        assertEquals(Color.argb(64, Color.red(toolbar), Color.green(toolbar), Color.blue(toolbar)), pictured.overlay())
        // a colour that Android cannot read counts as unset
        Preferences.setPreference(app, "PREF_LOCATION_SETTINGS", "{\"design\":{\"backgroundColor\":\"#abc\"}}")
        // Because the three-digit colour is ignored, the stored background image is still shown.
        assertEquals(64, (start().findViewById<ImageView>(R.id.ivContainerBg).drawable as BitmapDrawable).bitmap.width)
    }
}
