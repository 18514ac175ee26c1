/*
 * Checks the app's first start. This covers the preferences Application onCreate writes, the main
 * screen's site load, and the site data downloaded at start and then shown by the preference
 * screen, the global information and the main screen. The second test answers every API request
 * from a dispatcher and waits on stored preferences and a log line. It then drives pause and
 * resume with Wi-Fi up or down and reads the stream service intents.
 */
package com.Renrivo.android.slitte

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.preference.Preference
import android.widget.ListView
import androidx.lifecycle.Lifecycle
import com.Renrivo.android.FixedHostsServer
import com.Renrivo.android.slitte.data.model.GlobalInformation
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SlitteStartTest {

    @Test
    fun appStartsAndShowsTheSite() {
        // The application was created before the test body, so its start-up values are already
        // stored.
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        assertTrue(prefs.contains(SlitteApp.PREF_BLE_SCAN_UNIQUE_DEVICE_ID))
        assertEquals(7018, prefs.getInt("PREF_OLD_APP_VERSION", -1))

        FixedHostsServer("site.example").use { site ->
            site.enqueue(MockResponse())
            val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
            assertTrue(activity.supportFragmentManager.fragments.any { it is ChaynsLocationFragment && it.isAdded })
            // The first recorded request is skipped. The one after it must be the HEAD the start
            // sends for the site.
            site.server.takeRequest(5, TimeUnit.SECONDS)
            assertEquals("HEAD", site.server.takeRequest(5, TimeUnit.SECONDS)?.method)
        }
    }

    @Test
    @Config(qualifiers = "mcc001")
    fun startStoresTheSiteDataTheScreensShow() = FixedHostsServer("api.example").use { hosts ->
        SvcTestKit.reset()
        // Answers are keyed by the last path segment, and "<p>" makes the subtapps answer
        // unreadable.
        val answers = mapOf("settings" to """{"streamUrl":"http://127.0.0.1/s","domain":"d.example","imprint":{"privacyTappId":12}}""",
            "tapps" to """[{"tappID":12},{"tappID":13}]""", "subtapps" to "<p>")
        // CONNECT gets this answer, whose socket policy has the server speak TLS after it, so
        // tunnelled https reaches the dispatcher.
        val tunnel = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders()
        hosts.server.dispatcher = object : Dispatcher() { // the three requests come at once
            override fun peek() = tunnel
            override fun dispatch(request: RecordedRequest) =
                if (request.method == "CONNECT") tunnel else MockResponse().setBody(answers.getValue(request.path!!.substringAfterLast('/')))
        }
        SvcTestKit.prefs.edit().putString("PREF_SUBTAPPS", """[{"tappID":9}]""").commit() // an unreadable answer keeps it
        // Running onCreate again starts the settings, tapps and subtapps downloads.
        SvcTestKit.app.onCreate()
        // Polls for up to ten seconds until tapps and location settings are stored and
        // SubTappManager has logged the unreadable answer.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && (!SvcTestKit.prefs.contains("PREF_TAPPS") || !SvcTestKit.prefs.contains("PREF_LOCATION_SETTINGS") ||
                ShadowLog.getLogsForTag("SubTappManager").none { it.msg.contains("not readable") })) Thread.sleep(20)

        val activity = Robolectric.buildActivity(SlittePreferenceActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("DEPRECATION")
        val list = activity.fragmentManager.findFragmentByTag("SlittePreferenceFragment").view!!.findViewById<ListView>(android.R.id.list)
        val titles = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Preference).title.toString() }
        val info = JSONObject(Gson().toJson(GlobalInformation(null))).getJSONObject("AppInfo")
        // Radio and Privacy policy must be among the titles. Two tapps are stored, the old subtapp
        // 9 is kept and the domain comes from the settings.
        assertEquals(listOf(true, 2, 9, "d.example"), listOf(titles.containsAll(listOf("Radio", "Privacy policy")),
            info.getJSONArray("Tapps").length(), info.getJSONArray("SubTapps").getJSONObject(0)["TappID"], info["Domain"]))

        // the main screen: the site's stream plays on start, the tapps are in the row
        SvcTestKit.prefs.edit().putBoolean("PREF_AUDIO_PLAY_ON_START", true).commit()
        val main = Robolectric.buildActivity(SlitteActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService removes the oldest started intent, which here must start the stream
        // with the stored URL.
        val stream = shadowOf(SvcTestKit.app).nextStartedService
        assertEquals(listOf("com.Renrivo.android.slitte.START_STREAM", "http://127.0.0.1/s", 2),
            listOf(stream.action, stream.getStringExtra("INTENT_EXTRA_STREAM_URL"), main.get().findViewById<android.view.ViewGroup>(R.id.llTappBar).childCount))
        // a stream that plays keeps playing when the screen comes back with Wi-Fi up; "only on Wi-Fi" stops it without
        SlitteApp.isPlayStream = true
        SvcTestKit.prefs.edit().putBoolean("PREF_AUDIO_ONLY_ON_WIFI", true).commit()
        val connectivity = shadowOf(main.get().getSystemService(ConnectivityManager::class.java))
        // Wi-Fi is connected, so the resume below must not start or stop the stream.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        // Pausing and resuming re-runs the screen's resume checks on the stream.
        main.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(SvcTestKit.app).nextStartedService)
        // With Wi-Fi disconnected and only-on-Wi-Fi set, the next resume must stop the stream.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false))
        main.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.Renrivo.android.slitte.STOP_STREAM", shadowOf(SvcTestKit.app).nextStartedService?.action)
        // The static stream flag and the cached state are reset so later tests in the JVM start
        // clean.
        SlitteApp.isPlayStream = false
        SvcTestKit.reset()
    }
}
