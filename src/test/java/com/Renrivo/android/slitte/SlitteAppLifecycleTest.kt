package com.Renrivo.android.slitte

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.Renrivo.android.FixedHostsServer
import com.Renrivo.android.slitte.SvcTestKit.app
import com.Renrivo.android.slitte.SvcTestKit.field
import com.Renrivo.android.slitte.SvcTestKit.prefs
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.hotcards.HotCardsWebSocketManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.widgets.appwidget.AppWidgetDetails
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.ILogger
import com.tobit.loggerInterface.LogData
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SlitteAppLifecycleTest {

    @Before
    fun setUp() = SvcTestKit.resetVariant()

    @Test
    fun startClearsDataOnlyForNewVersionOrLanguage() {
        val deviceId = prefs.getString(SlitteApp.PREF_BLE_SCAN_UNIQUE_DEVICE_ID, null)
        val cached = File(app.cacheDir, "old.tmp")
        fun restart(change: () -> Unit): Boolean {
            prefs.edit().putString("PREF_PUSH_PERSON_ID", "P-1").putInt("PREF_ALBUMS_TIMESTAMP", 5).commit()
            cached.writeText("x")
            change()
            app.onCreate()
            return !prefs.contains("PREF_PUSH_PERSON_ID")
        }
        assertFalse(restart {})
        assertTrue(restart { prefs.edit().putString("PREF_OLD_APP_LANGUAGE", "Klingon").commit() })
        assertEquals(0, prefs.getInt("PREF_ALBUMS_TIMESTAMP", -1))
        assertEquals(Locale.getDefault().displayLanguage, prefs.getString("PREF_OLD_APP_LANGUAGE", null))
        repeat(50) { if (cached.exists()) Thread.sleep(100) }
        assertFalse(cached.exists())
        assertTrue(restart { prefs.edit().remove("PREF_OLD_APP_VERSION").commit() })
        assertEquals(7018, prefs.getInt("PREF_OLD_APP_VERSION", -1))
        assertFalse(restart { prefs.edit().putInt("PREF_OLD_APP_VERSION", 7018).commit() })
        assertEquals(deviceId, prefs.getString(SlitteApp.PREF_BLE_SCAN_UNIQUE_DEVICE_ID, null))

        app.getSharedPreferences("APP_WIDGETS", 0).edit().putString("APP_WIDGET_LIST", """[{"appWidgetId":7,"tappId":9,"title":"T"}]""").commit()
        app.onCreate()
        assertEquals(listOf(AppWidgetDetails(7, 9, "T")), SlitteApp.appWidgetArray)
    }

    @Test
    fun backgroundAndForeground() = FixedHostsServer("auth.example", "api.example", "badges.example", "hotcards.example").use { hosts ->
        hosts.server.dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = if (request.method == "CONNECT") peek().clearHeaders() else MockResponse().setResponseCode(404)
        }
        val login = LoginManager.getInstance()
        // clients made by earlier tests would not use the local server
        mapOf(login to "client", PageManager.getInstance() to "client", HotCardsWebSocketManager.getInstance() to "client\$delegate").forEach { (manager, name) ->
            manager.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(manager, if (name == "client") OkHttpClient() else lazyOf(OkHttpClient()))
        }
        val flushes = AtomicInteger()
        Log.attach(object : ILogger {
            override fun log(level: Int, tag: String?, message: String?, throwable: Throwable?, data: LogData?) {}
            override fun flush() { flushes.incrementAndGet() }
        })
        prefs.edit().putString("PREF_LOGIN_TOKEN", "tok").putString("PREF_USER_DATA", """{"personId":"P-1"}""")
            .putString("PREF_PUSH_PERSON_ID", "P-1").commit()
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        val header = activity.findViewById<View>(R.id.tvErrorHeader)
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        val renewing = { (field(login, "handler") as Handler).hasCallbacks(field(login, "renewRunnable") as Runnable) }
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        @Suppress("UNCHECKED_CAST")
        (field(registry, "observerMap") as Iterable<Map.Entry<LifecycleObserver, Any>>).map { it.key }
            .filter { it is SlitteApp && it !== app }.forEach { registry.removeObserver(it) }
        registry.currentState = Lifecycle.State.CREATED
        fun move(event: Lifecycle.Event) {
            registry.handleLifecycleEvent(event)
            shadowOf(Looper.getMainLooper()).idle()
        }

        move(Lifecycle.Event.ON_START)
        assertTrue(SlitteApp.isAppForeground)
        assertFalse(renewing())
        assertNull(field(activity, "badgesSocket"))
        assertTrue(SlitteApp.isHotCardsChecked)

        connectivity.setActiveNetworkInfo(null)
        move(Lifecycle.Event.ON_STOP)
        assertFalse(SlitteApp.isAppForeground)
        assertTrue(flushes.get() > 0)
        assertFalse(SlitteApp.isHotCardsChecked)
        assertEquals(View.VISIBLE, header.visibility)
        var started = shadowOf(app).nextStartedService
        repeat(50) { if (started == null) Thread.sleep(100).also { started = shadowOf(app).nextStartedService } }
        assertEquals(SlitteDataService::class.java.name, started!!.component!!.className)
        assertEquals("PushRegistration", started!!.getStringExtra("EXTRA_DATA_TYPE"))

        connectivity.setActiveNetworkInfo(network)
        prefs.edit().putBoolean("PREF_INTERSOM_IS_SAME_USER", true).commit()
        move(Lifecycle.Event.ON_START)
        assertTrue(renewing())
        assertNotNull(field(activity, "badgesSocket"))
        assertEquals(View.GONE, header.visibility)
        val paths = generateSequence { hosts.server.takeRequest(5, TimeUnit.SECONDS) }.map { it.path }.take(20)
        assertTrue(paths.any { it == "/v1/navigation" })

        move(Lifecycle.Event.ON_STOP)
        assertFalse(renewing())
        assertNull(field(activity, "badgesSocket"))
        Thread.sleep(300)
        assertNull(shadowOf(app).nextStartedService)
    }
}
