/*
 * Robolectric tests of NetworkHelper.POST against a loopback mock server. post() queues a 201 and
 * returns what POST returns, and sent() takes the next recorded request as method, body and three
 * headers. The tests check the JSON post with the default variant's user agent, then the other
 * variant's user agent, the device id and the bearer token, and the 0 result when there is no
 * network or the connection fails.
 */
package com.Renrivo.android.slitte.network

import android.net.ConnectivityManager
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.slitte.SvcTestKit
import com.Renrivo.android.slitte.SvcTestKit.app
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class NetworkHelperPostTest {
    private val server = MockWebServer()

    /**
     * Port 0 lets the system choose a free port, read back through server.url.
     */
    @Before
    fun setUp() = SvcTestKit.reset().also { server.start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun tearDown() = server.shutdown()

    private fun post(addId: Boolean = false) = server.enqueue(MockResponse().setResponseCode(201))
        .let { NetworkHelper.POST(server.url("/").toString(), "{}", app, addId) }

    /**
     * takeRequest blocks until a request arrives, so it is only called after a post.
     */
    private fun sent() = server.takeRequest().let { listOf(it.method, it.body.readUtf8()) + listOf("Content-Type", "User-Agent", "Authorization").map(it::getHeader) }

    @Test
    fun postsJson() = assertEquals(listOf(201, "POST", "{}", "application/json", "mychayns/7018 (App; 378; 12345-67890)", null), listOf(post()) + sent())

    @Test
    @Config(qualifiers = "mcc001")
    fun otherVariantDeviceIdTokenAndErrors() {
        SvcTestKit.prefs.edit().putString("PREF_WEB_TOKEN", "t").commit()
        post(addId = true)
        // With addId the device identifier is appended to the user agent, and the stored web token
        // is sent as a bearer header.
        assertEquals(listOf("chayns/7018 (App; 5; 12345-67890) " + DeviceIdentifier.getDeviceIdentifier(app), "Bearer t"), sent().takeLast(2))
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        // With no active network POST returns 0 and sends nothing: the request count stays at 1
        // from the first post.
        shadowOf(manager).setActiveNetworkInfo(null)
        val offline = listOf(post(), server.requestCount)
        shadowOf(manager).setActiveNetworkInfo(network)
        // The socket is closed again at once, so its port refuses connections and POST returns 0.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        assertEquals(listOf(0, 1, 0), offline + NetworkHelper.POST("http://127.0.0.1:$closedPort/", "{}", app))
    }
}
