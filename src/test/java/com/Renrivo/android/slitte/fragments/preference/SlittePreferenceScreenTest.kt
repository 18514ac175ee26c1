/*
 * Robolectric tests that drive the settings activity against a mock server answering for fixed
 * hosts. open() queues the user-settings answer, builds the activity and finds the preference
 * fragment. The helpers flatten its rows, click rows by title, check the text a row renders and
 * read the web dialog that the wrapper singleton holds. pick() runs the whole validity-choice flow
 * through that dialog, and the tests cover the row lists of both variants, the reading and saving
 * of the login validity with its error paths, and the build-info dialog that opens after repeated
 * clicks on Version.
 */
package com.Renrivo.android.slitte.fragments.preference

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.preference.Preference
import android.preference.PreferenceGroup
import android.view.View
import android.widget.ListView
import com.Renrivo.android.FixedHostsServer
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.WebDialog
import com.Renrivo.android.slitte.web.WebDialogWrapper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SlittePreferenceScreenTest {

    /**
     * Answers are consumed in the order they are enqueued, so every open() and pick() must queue
     * its responses before the request that takes them; tearDown closes it.
     */
    private val server = FixedHostsServer("auth.example", "resources.example")
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read loads the stored option again and await can poll it; it is 0 while
     * nothing is stored.
     */
    private val option get() = Preferences.getPreference(context, "PREFERENCES_QR_CODE_SETTING", 0)
    /**
     * A static field, so set(null, null) clears it; done before and after each test so one test's
     * cached value never reaches the next.
     */
    private val cache = SlitteApp::class.java.getDeclaredField("isChaynsAppCache").apply { isAccessible = true }
    private lateinit var fragment: SlittePreferenceFragment
    private lateinit var screen: ActivityController<SlittePreferenceActivity>

    @Before
    fun setUp() {
        // process-wide singletons: the variant and the settings manager of an earlier test's app
        cache.set(null, null)
        // Clearing this singleton makes the next activity build a new SettingsManager with this
        // test's context.
        SettingsManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // The validity test expects this token back as the "Bearer web" Authorization header of
        // the settings GET.
        Preferences.setPreference(context, "PREF_WEB_TOKEN", "web")
    }

    @After
    fun tearDown() {
        cache.set(null, null)
        server.close()
    }

    /** Opens the settings screen; its user settings request gets [lifetime]. */
    private fun open(lifetime: String = "null") {
        // lifetime is put in raw, so callers pass JSON literals: "\"01:00:00\"" gives
        // {"remoteLoginLifetime":"01:00:00"}, and the default gives null.
        server.enqueue(MockResponse().setBody("{\"remoteLoginLifetime\":$lifetime}"))
        screen = Robolectric.buildActivity(SlittePreferenceActivity::class.java).setup()
        @Suppress("DEPRECATION")
        fragment = screen.get().fragmentManager.findFragmentByTag("SlittePreferenceFragment") as SlittePreferenceFragment
        // Runs the work that setup posted to the main looper before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls for up to 10 s, sleeping 20 ms and draining the main looper each round so that answers
     * posted from network threads get handled; the final assert fails the test if the condition
     * never held.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20).also { shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(condition())
    }

    private fun list() = fragment.view!!.findViewById<ListView>(android.R.id.list)

    /**
     * Depth-first: each group comes before its children, the same order as the list adapter, so
     * the count check in the first test can compare the two.
     */
    private fun rows(group: PreferenceGroup = fragment.preferenceScreen): List<Preference> =
        (0 until group.preferenceCount).map { group.getPreference(it) }.flatMap { if (it is PreferenceGroup) listOf(it) + rows(it) else listOf(it) }

    private fun click(title: String) {
        // Clicks the first adapter position whose title matches; first throws
        // NoSuchElementException when no row has that title.
        list().performItemClick(null, (0 until list().adapter.count).first { (list().adapter.getItem(it) as Preference).title == title }, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Inflates a new view for the row each call, so it sees the current summary and not a cached
     * row view.
     */
    private fun shows(row: Preference, text: String) =
        ArrayList<View>().also { row.getView(null, list()).findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    /**
     * Reads the private webDialog field of the wrapper singleton; the result is null while there
     * is no dialog or it has no web view.
     */
    private fun page() = (WebDialogWrapper::class.java.getDeclaredField("webDialog").apply { isAccessible = true }
            .get(WebDialogWrapper.getInstance()) as WebDialog?)?.webViewDialog

    /**
     * takeRequest with a zero timeout returns null once nothing is recorded, which ends the
     * sequence; the requests are consumed, so each call sees only requests made since the last
     * call.
     */
    private fun requests() = generateSequence { server.server.takeRequest(0, TimeUnit.SECONDS) }.toList()

    /** Picks [choice] in the validity dialog; the save request gets [answer]. */
    private fun pick(choice: Int, answer: MockResponse) {
        // Queued ahead of answer, so the request that takes it comes before the one that gets
        // answer.
        server.enqueue(MockResponse().setHeader("ETag", "\"1\""))
        // The earlier dialog is kept so the await below waits for a new dialog and not the one
        // from a previous pick.
        val old = page()
        click("Scan to log in")
        await { page().let { it != null && it !== old } }
        val webView = page()!!
        // Nothing really loads, so the page-finished callback is fired by hand; the dialog then
        // evaluates its script, which must carry callType 174.
        shadowOf(webView).webViewClient.onPageFinished(webView, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"callType\":174"))
        server.enqueue(answer)
        // Counted before dismissal: the await below needs exactly two more requests after the
        // choice is sent.
        val count = server.server.requestCount
        // Acts as pressing button type 1 with the single selected value choice.
        WebDialogWrapper.getInstance()!!.dismissWebViewDialogIfExists(mapOf("buttonType" to 1, "selection" to listOf(mapOf("value" to choice))), false)
        await { server.server.requestCount == count + 2 }
    }

    @Test
    fun screenOpensWithItsRows() {
        Preferences.setPreference(context, "PREF_LOCATION_SETTINGS", "{\"imprint\":{\"imprintTappId\":11}}")
        open()
        // The imprint tapp id in the location settings is what brings the "Imprint" row.
        assertEquals(listOf("General", "Notifications", "Always open start page", "Scan to log in", "Devices", "Add new device",
                "Add beacon", "Advanced", "Use as launcher", "Send error reports", "About Slitte Site", "Copyright", "Version",
                "Open source licenses", "Imprint", "Developer options"), rows().map { it.title })
        assertEquals("Choose which notifications you receive", rows()[1].summary)
        // Group headers count as list items, so the adapter size equals the flattened row count.
        assertEquals(rows().size, list().adapter.count)
    }

    @Test
    @Config(qualifiers = "mcc001")
    fun otherVariantShowsRadioAndNoAppRows() {
        // With the mcc001 qualifier the other variant is built; its streamUrl gives the radio rows
        // and privacyTappId gives "Privacy policy".
        Preferences.setPreference(context, "PREF_LOCATION_SETTINGS", "{\"streamUrl\":\"http://127.0.0.1/s\",\"imprint\":{\"privacyTappId\":12}}")
        open()
        assertEquals(listOf("General", "Notifications", "Radio", "Autostart", "Play in background", "Only via Wi-Fi", "About Slitte Site",
                "Copyright", "Version", "Open source licenses", "Privacy policy", "Developer options"), rows().map { it.title })
    }

    @Test
    fun validityIsReadFromAndSavedToTheUserSettingsOnlyOnSuccess() {
        // Each stored lifetime maps to an option: one hour to 1, three hours to 2, zero to 3, null
        // to 4; every pass builds a new activity.
        for ((lifetime, expected) in listOf("\"01:00:00\"" to 1, "\"03:00:00\"" to 2, "\"00:00:00\"" to 3, "null" to 4)) {
            open(lifetime)
            await { option == expected }
        }
        // This first drain holds every GET made by the four openings.
        assertEquals("Bearer web", requests().first { it.method == "GET" }.getHeader("Authorization"))
        val row = rows().first { it.title == "Scan to log in" }
        for ((choice, body) in listOf(3 to "\"00:00:00\"", 4 to "null", 1 to "\"01:00:00\"")) {
            pick(choice, MockResponse().setBody("{}"))
            // Labels are indexed by choice: 1 gives "1 hour", 3 "Permanent", 4 "Ask every time";
            // indexes 0 and 2 are not picked.
            await { option == choice && shows(row, listOf("", "1 hour", "", "Permanent", "Ask every time")[choice]) }
            // The POST body holds the lifetime matching the choice, for example choice 4 sends
            // null.
            assertEquals("{\"remoteLoginLifetime\":$body}", requests().last { it.method == "POST" }.body.readUtf8())
        }
        // an error answer or a failed request: the save error shows, option and label stay
        for (answer in listOf(MockResponse().setResponseCode(500).setBody("{}"), MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))) {
            // Cleared so the await sees the toast from this failure and not an earlier one.
            ShadowToast.reset()
            pick(3, answer)
            await { ShadowToast.getTextOfLatestToast() == "The login validity could not be saved." }
            // Option 1 and "1 hour" remain from the last successful pick.
            assertTrue(option == 1 && shows(row, "1 hour"))
        }
        // the error answer comes after the screen was left
        ShadowToast.reset()
        // The headers are held back 1 s so the 500 answer arrives after the activity below is
        // destroyed.
        pick(3, MockResponse().setResponseCode(500).setHeadersDelay(1, TimeUnit.SECONDS))
        screen.pause().stop().destroy()
        await { ShadowToast.getTextOfLatestToast() == "The login validity could not be saved." }
    }

    @Test
    fun buildVersionInfoOpensOnTheThirdClickWithin3s() {
        Preferences.setPreference(context, "PREF_FCM_TOKEN", "push-1")
        open()
        // Two clicks, then 3.1 s passes, so they no longer count toward the three.
        click("Version")
        click("Version")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        click("Version")
        click("Version")
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        // The third click comes 2.9 s after the first of the new pair, inside the 3 s window, so
        // the dialog opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        click("Version")
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The clipboard text separates its fields with <br>; the dialog message below shows the
        // same text with line breaks.
        assertTrue(clip, clip.matches(Regex("Android ID: [\\w-]+<br>Push Registration ID: push-1<br>DB Version: 52<br>SiteID: 12345-67890" +
                "<br>TobitUserID: \\d+<br>PersonID: .*<br>Systemversion: .+<br>Build Version: 7018<br>Installer Source: .+")))
        assertEquals(clip.replace("<br>", "\n"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }
}
