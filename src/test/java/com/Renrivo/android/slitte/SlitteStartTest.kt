package com.Renrivo.android.slitte

import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.Renrivo.android.FixedHostsServer
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SlitteStartTest {

    @Test
    fun appStartsAndShowsTheSite() {
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        assertTrue(prefs.contains(SlitteApp.PREF_BLE_SCAN_UNIQUE_DEVICE_ID))
        assertEquals(7018, prefs.getInt("PREF_OLD_APP_VERSION", -1))

        FixedHostsServer("site.example").use { site ->
            site.enqueue(MockResponse())
            val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
            assertTrue(activity.supportFragmentManager.fragments.any { it is ChaynsLocationFragment && it.isAdded })
            site.server.takeRequest(5, TimeUnit.SECONDS)
            assertEquals("HEAD", site.server.takeRequest(5, TimeUnit.SECONDS)?.method)
        }
    }
}
