package com.Renrivo.android.helpers

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.FixedHostsServer
import com.Renrivo.android.slitte.SvcTestKit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SlitteURLHelperServicesTest {
    private fun check(url: String?, params: String? = null, own: Array<Pair<String, String>>? = null, ignore: Boolean = false) =
        SlitteURLHelper.checkAndCorrectUrl(url, params, own, ignore)

    @Before
    fun setUp() = SvcTestKit.resetVariant()

    @Test
    fun correctsUrlOfThePage() {
        assertEquals("about:blank", check(null))
        assertEquals("about:blank", check(""))
        assertEquals("https://example.org/x?a=1", check("example.org/x", "a=1"))
    }

    @Test
    fun placeholders() {
        val id = DeviceIdentifier.getDeviceIdentifier(SvcTestKit.app)
        assertEquals(
            "https://a.example/?s=12345-67890&v=7018&l=378&os=Android&c=4&m=0&lang=en&u=0&d=$id&t=$id&fb=##fbtoken##",
            check("a.example/?s=##siteid##&v=##version##&l=##locationId##&os=##os##&c=##colorscheme##&m=##colorMode##&lang=##lang##&u=##tobituserid##&d=##udid##&t=##tid##&fb=##fbtoken##")
        )
        assertEquals("https://a.example/?v=9&o=Android", check("https://a.example/?v=##version##&o=##os##", own = arrayOf("##version##" to "9")))
        assertEquals("https://a.example/?v=##version##", check("https://a.example/?v=##version##", ignore = true))
    }

    @Test
    fun params() {
        assertEquals("https://a.example/p?b=2&a=1", check("https://a.example/p?a=0&b=2", "a=1"))
        assertEquals("https://a.example/p?c=3#top", check("https://a.example/p#top", "?c=3"))
        assertEquals("https://a.example/p", check("https://a.example/p?"))
        assertEquals("https://a.example/p?x=1", check("https://a.example/p?x=1&"))
        assertEquals("file:///sdcard/p.html", check("file:///sdcard/p.html", "a=1"))
        assertEquals("content://x/p", check("content://x/p", "a=1"))
    }

    @Test
    fun siteIdOfDomain() = FixedHostsServer("domaininfo-service.example").use { hosts ->
        fun lookUp(answer: MockResponse): String? {
            hosts.enqueue(answer)
            val result = ArrayBlockingQueue<Any>(1)
            SlitteURLHelper.isChaynsSite("shop.example") { result.put(it ?: "null") }
            return (result.poll(10, TimeUnit.SECONDS) ?: error("no answer")).takeIf { it != "null" } as String?
        }
        assertEquals("77890-12345", lookUp(MockResponse().setBody("""{"siteId":"77890-12345"}""")))
        hosts.server.takeRequest()
        assertEquals("/v0.5/domaininfo?select=siteid&domain=shop.example", hosts.server.takeRequest().path)
        assertEquals(null, lookUp(MockResponse().setBody("")))
        assertEquals(null, lookUp(MockResponse().setBody("<html>")))
        assertEquals(null, lookUp(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)))
    }
}
