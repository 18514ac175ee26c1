package com.Renrivo.android.slitte.network

import android.content.Context
import android.net.ConnectivityManager
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.slitte.SvcTestKit
import com.Renrivo.android.slitte.SvcTestKit.app
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class NetworkHelperPostTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        SvcTestKit.resetVariant()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun post(addId: Boolean = false): Int {
        server.enqueue(MockResponse().setResponseCode(201))
        return NetworkHelper.POST(server.url("/save").toString(), """{"a":1}""", app, addId)
    }

    @Test
    fun postsJsonAndReturnsStatus() {
        assertEquals(201, post())
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("""{"a":1}""", request.body.readUtf8())
        assertEquals("application/json", request.getHeader("Content-Type"))
        assertEquals("mychayns/7018 (App; 378; 12345-67890)", request.getHeader("User-Agent"))
        assertEquals(null, request.getHeader("Authorization"))
    }

    @Test
    fun headersWithDeviceIdAndToken() {
        SvcTestKit.prefs.edit().putString("PREF_WEB_TOKEN", "tok").commit()
        post(addId = true)
        val request = server.takeRequest()
        assertEquals("mychayns/7018 (App; 378; 12345-67890) " + DeviceIdentifier.getDeviceIdentifier(app), request.getHeader("User-Agent"))
        assertEquals("Bearer tok", request.getHeader("Authorization"))
    }

    @Test
    @Config(qualifiers = "mcc001")
    fun otherVariantAndErrors() {
        post()
        assertEquals("chayns/7018 (App; 5; 12345-67890)", server.takeRequest().getHeader("User-Agent"))
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        assertEquals(0, post())
        assertEquals(1, server.requestCount)
        shadowOf(manager).setActiveNetworkInfo(network)
        assertEquals(0, NetworkHelper.POST("no url", "{}", app))
        server.shutdown()
        assertEquals(0, NetworkHelper.POST(server.url("/save").toString(), "{}", app))
    }
}
