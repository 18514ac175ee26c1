/*
 * Robolectric tests of LoggingManager's consent handling. start() passes LoggingManager's INSTANCE
 * field to SvcTestKit.set before getINSTANCE, so every call starts the manager again, and
 * entries() flushes the logger and reads the JSON lines the manager wrote about itself. The tests
 * check the start entry and its keys when consent is stored, the counting of failed starts and its
 * report in the next good start, and the other variant logging without stored consent.
 */
package com.Renrivo.android.slitte.manager

import android.content.*
import com.Renrivo.android.slitte.SvcTestKit
import com.Renrivo.android.slitte.SvcTestKit.app
import com.Renrivo.android.slitte.SvcTestKit.prefs
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tobit.javaLogger.Log
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoggingManagerConsentTest {
    /** What the Logstash logger attached for this app wrote to its file buffer about itself. */
    private fun entries() = Log.flush().let { File(app.cacheDir, "LogstashBuffer/logstash-buffer.jsonl") }
        .let { if (it.exists()) it.readLines().map(::JSONObject).filter { e -> e["tag"] == LoggingManager::class.java.canonicalName } else emptyList() }

    private fun start(context: Context = app) = SvcTestKit.set(LoggingManager::class.java, "INSTANCE").also { LoggingManager.getINSTANCE(context) }

    @Before
    fun setUp() = SvcTestKit.reset()

    @Test
    fun attachesLoggerWithConsent() {
        prefs.edit().putBoolean("PREF_DATA_PRIVACY_GRANTED", true).commit()
        start()
        // Crashlytics keys are read reflectively; the entry's contextUid and identifier must equal
        // the ctx_guid and site_id keys.
        val keys = SvcTestKit.get(FirebaseCrashlytics.getInstance(), "customKeys") as Map<*, *>
        assertEquals(listOf("Init session logger", "log_api_chaynsAndroid", "7.018", """{"failedSinceLastInit":0}""", keys["ctx_guid"], keys["site_id"]),
            listOf("message", "appName", "appVersion", "data", "contextUid", "identifier").map(entries().single()::getString))
    }

    @Test
    fun failuresAreCountedAndReported() {
        start()
        // Without stored consent in this variant the start writes nothing, so before is 0.
        val before = entries().size // no consent by default in this variant
        prefs.edit().putBoolean("PREF_DATA_PRIVACY_GRANTED", true).commit()
        // A context whose cache dir throws makes both starts fail, giving a failure count of "2"
        // and the stored stack trace.
        repeat(2) { start(object : ContextWrapper(app) { override fun getCacheDir(): File = error("no cache") }) }
        // take(41) keeps exactly the first line, "java.lang.IllegalStateException: no cache".
        val failed = listOf("PREF_INIT_LOGGER_FAILED", "PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE").map { prefs.all[it].toString().take(41) }
        // The next good start reports failedSinceLastInit 2 and the stack trace, then sets the
        // counter to 0 and removes the stored trace.
        start()
        val data = entries().single().getJSONObject("data")
        assertEquals(listOf(0, "2", "java.lang.IllegalStateException: no cache", 2, "java.lang.IllegalStateException: no cache", 0, false),
            listOf(before) + failed + listOf(data["failedSinceLastInit"], data.getString("lastStacktrace").take(41), prefs.getInt("PREF_INIT_LOGGER_FAILED", -1),
                prefs.contains("PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE")))
    }

    @Test
    @Config(qualifiers = "mcc001")
    fun otherVariantLogsWithoutStoredConsent() = start().also { assertEquals(1, entries().size) }
}
