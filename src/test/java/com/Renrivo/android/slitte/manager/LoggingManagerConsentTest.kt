package com.Renrivo.android.slitte.manager

import android.content.ContextWrapper
import com.Renrivo.android.slitte.SvcTestKit
import com.Renrivo.android.slitte.SvcTestKit.app
import com.Renrivo.android.slitte.SvcTestKit.prefs
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tobit.javaLogger.Log
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoggingManagerConsentTest {
    private val buffer get() = File(app.cacheDir, "LogstashBuffer/logstash-buffer.jsonl")

    /** Entries the attached Logstash logger of this app wrote, as JSON. */
    private fun entries(): List<JSONObject> {
        Log.flush()
        return if (buffer.exists()) buffer.readLines().map { JSONObject(it) } else emptyList()
    }

    private fun start(context: android.content.Context = app) {
        SvcTestKit.setStatic(LoggingManager::class.java, "INSTANCE")
        LoggingManager.getINSTANCE(context)
    }

    @Before
    fun setUp() = SvcTestKit.resetVariant()

    @Test
    fun attachesLoggerWithConsent() {
        prefs.edit().putBoolean("PREF_DATA_PRIVACY_GRANTED", true).commit()
        start()
        val entry = entries().single()
        assertEquals("Init session logger", entry.getString("message"))
        assertEquals("log_api_chaynsAndroid", entry.getString("appName"))
        assertEquals("12345-67890", entry.getString("identifier"))
        assertEquals("7.018", entry.getString("appVersion"))
        assertEquals(0, entry.getJSONObject("data").getInt("failedSinceLastInit"))
        @Suppress("UNCHECKED_CAST")
        val keys = SvcTestKit.field(FirebaseCrashlytics.getInstance(), "customKeys") as Map<String, String>
        assertEquals(entry.getString("contextUid"), keys["ctx_guid"])
        assertEquals("12345-67890", keys["site_id"])
        Log.v("t", "below the minimum level")
        assertEquals(1, entries().size)
    }

    @Test
    fun failuresAreCountedAndReported() {
        start()
        assertTrue("no consent by default in this variant", entries().isEmpty())
        prefs.edit().putBoolean("PREF_DATA_PRIVACY_GRANTED", true).commit()
        val broken = object : ContextWrapper(app) {
            override fun getCacheDir(): File = throw IllegalStateException("no cache")
        }
        start(broken)
        start(broken)
        assertEquals(2, prefs.getInt("PREF_INIT_LOGGER_FAILED", 0))
        assertTrue(prefs.getString("PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE", "")!!.contains("no cache"))
        start()
        val entry = entries().single()
        assertEquals(android.util.Log.WARN, entry.getInt("level"))
        assertEquals(2, entry.getJSONObject("data").getInt("failedSinceLastInit"))
        assertTrue(entry.getJSONObject("data").getString("lastStacktrace").contains("no cache"))
        assertEquals(0, prefs.getInt("PREF_INIT_LOGGER_FAILED", -1))
        assertFalse(prefs.contains("PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE"))
    }

    @Test
    @Config(qualifiers = "mcc001")
    fun otherVariantLogsWithoutStoredConsent() {
        start()
        assertEquals(1, entries().size)
    }
}
