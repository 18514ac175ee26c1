package com.Renrivo.android.slitte

import android.content.SharedPreferences
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment

/** Test support: the app, its default preferences, and resets of state that outlives a test in one JVM. */
object SvcTestKit {
    val app: SlitteApp get() = RuntimeEnvironment.getApplication() as SlitteApp
    val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    fun setStatic(cls: Class<*>, field: String, value: Any? = null) =
        cls.getDeclaredField(field).run { isAccessible = true; set(null, value) }

    /** Forgets the cached isChaynsApp, so the variant of this test's resources counts. */
    fun resetVariant() = setStatic(SlitteApp::class.java, "isChaynsAppCache")

    fun field(target: Any, name: String): Any? =
        target.javaClass.getDeclaredField(name).run { isAccessible = true; get(target) }
}
