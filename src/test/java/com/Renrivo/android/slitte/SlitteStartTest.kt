package com.Renrivo.android.slitte

import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SlitteStartTest {

    @Test
    fun appStartsAndShowsTheSite() {
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        assertTrue(prefs.contains(SlitteApp.PREF_BLE_SCAN_UNIQUE_DEVICE_ID))
        assertEquals(7018, prefs.getInt("PREF_OLD_APP_VERSION", -1))

        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertTrue(activity.supportFragmentManager.fragments.any { it is ChaynsLocationFragment && it.isAdded })
    }
}
