/*
 * Tests SlitteURLHelper's URL correction and its domain-to-site lookup under Robolectric. The
 * check helper forwards to checkAndCorrectUrl, turning an own version value into the single
 * replacement pair for ##version##. Every test starts from SvcTestKit.reset, so cached app state
 * left by earlier tests in the same JVM is dropped. The lookup test answers each request from a
 * FixedHostsServer queue and waits on a one-slot queue for the callback.
 */
package com.Renrivo.android.helpers

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.FixedHostsServer
import com.Renrivo.android.slitte.SvcTestKit
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class SlitteURLHelperServicesTest {
    // When own is null, no replacement pairs are passed. As the tests show, keep set to true
    // leaves placeholders in the URL unreplaced.
    private fun check(url: String?, params: String? = null, own: String? = null, keep: Boolean = false) =
        SlitteURLHelper.checkAndCorrectUrl(url, params, own?.let { arrayOf("##version##" to it) }, keep)

    @Before
    fun setUp() = SvcTestKit.reset()

    @Test
    fun correctsUrl() = assertEquals(listOf("about:blank", "about:blank", "https://e.org/x?a=1", SlitteURLHelper.chaynsAppProtocolScheme + "x"),
        listOf(check(null), check(""), check("e.org/x", "a=1"), check(SlitteURLHelper.chaynsAppProtocolScheme + "x")))

    @Test
    fun placeholdersAndParams() {
        val id = DeviceIdentifier.getDeviceIdentifier(SvcTestKit.app)
        // All placeholders except ##fbtoken## are filled, and own "9" replaces 7018. Params
        // override a query parameter of the same name and are appended: "a=0&b=2" with "a=1" gives
        // "b=2&a=1". A leading "?" in params is dropped and the query goes before the fragment. A
        // bare trailing "?" is removed, and file URLs get no params.
        assertEquals(listOf("https://a.b/?12345-67890,7018,378,Android,4,en,0,$id,$id,##fbtoken##", "https://a.b/?9,Android", "https://a.b/?##os##",
            "https://a.b/p?b=2&a=1", "https://a.b/p?c=3#top", "https://a.b/p", "file:///p.html"), listOf(
            check("a.b/?##siteid##,##version##,##locationId##,##os##,##colorscheme##,##lang##,##tobituserid##,##udid##,##tid##,##fbtoken##"),
            check("https://a.b/?##version##,##os##", own = "9"), check("https://a.b/?##os##", keep = true), check("https://a.b/p?a=0&b=2", "a=1"),
            check("https://a.b/p#top", "?c=3"), check("https://a.b/p?"), check("file:///p.html", "a=1")))
    }

    @Test
    fun siteIdOfDomain() = FixedHostsServer("domaininfo-service.example").use { hosts ->
        val answers = listOf("""{"siteId":"7-1"}""", "", "<p>").map { MockResponse().setBody(it) } +
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        // Each answer is enqueued before its lookup. The callback puts the site id, or "-" for
        // null, into the queue, and poll waits up to nine seconds. An empty body, a non-JSON body
        // and a dropped connection all give null.
        assertEquals(listOf("7-1", "-", "-", "-"), answers.map { answer ->
            ArrayBlockingQueue<String>(1).also { hosts.enqueue(answer); SlitteURLHelper.isChaynsSite("shop.example") { s -> it.put(s ?: "-") } }.poll(9, TimeUnit.SECONDS)
        })
        // Recorded requests come back in order: the first is discarded and the second must carry
        // the select and domain query.
        hosts.server.takeRequest()
        assertEquals("/v0.5/domaininfo?select=siteid&domain=shop.example", hosts.server.takeRequest().path)
    }
}
