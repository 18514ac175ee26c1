/*
 * Shared test support: the Robolectric application as SlitteApp, its default preferences,
 * reflective field access, and clearing of two statics that would otherwise carry over between
 * tests.
 */
package com.Renrivo.android.slitte

import android.preference.PreferenceManager
import com.Renrivo.android.slitte.manager.SettingsManager
import org.robolectric.RuntimeEnvironment

/** Test support: the app, its preferences, fields, and state that outlives a test in one JVM. */
object SvcTestKit {
    /**
     * The cast fails with ClassCastException unless the running application is a SlitteApp.
     */
    val app get() = RuntimeEnvironment.getApplication() as SlitteApp
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)!!

    /** Sets a field of [target], a static one when [target] is a class. */
    fun set(target: Any, name: String, value: Any? = null) = (target as? Class<*> ?: target.javaClass).getDeclaredField(name)
        .run { isAccessible = true; set(target.takeUnless { it is Class<*> }, value) }

    /**
     * Only fields declared on the object's own class are found, and getDeclaredField throws
     * NoSuchFieldException for inherited ones.
     */
    fun get(target: Any, name: String): Any? = target.javaClass.getDeclaredField(name).run { isAccessible = true; get(target) }

    /** Forgets the cached isChaynsApp and the settings bound to an earlier app. */
    fun reset() = set(SlitteApp::class.java, "isChaynsAppCache").also { set(SettingsManager::class.java, "INSTANCE") }
}
