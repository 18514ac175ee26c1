/*
 * A Robolectric test of fetching the logged-in user: the server answers the user request, the test
 * waits until the person id is stored, and then it checks the names and ids that LoginManager
 * gives and the ##personid## placeholder filled by SlitteURLHelper.
 */
package com.Renrivo.android.slitte.manager

import android.os.Looper
import com.Renrivo.android.FixedHostsServer
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.slitte.SvcTestKit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UserDataTest {

    @Test
    fun fetchedUserGivesTheLoginNamesAndIds() = FixedHostsServer("auth.example").use { hosts ->
        SvcTestKit.prefs.edit().putString("PREF_LOGIN_TOKEN", "tok").commit()
        hosts.enqueue(MockResponse().setBody("""{"firstName":"Ada","lastName":"Lovelace","personId":"P-1","userId":7}"""))
        UserManager().fetchUser()
        // The first recorded request is skipped; the second must carry the stored login token as a
        // bearer header.
        hosts.server.takeRequest(5, TimeUnit.SECONDS)
        assertEquals("Bearer tok", hosts.server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
        val login = LoginManager.getInstance()
        val end = System.currentTimeMillis() + 5_000
        // Polls for up to 5 s, draining the main looper each round, until the fetched person id is
        // stored.
        while (!SvcTestKit.prefs.contains("PREF_ACCOUNT_PRIVATE_PERSONID") && System.currentTimeMillis() < end) Thread.sleep(20).also { shadowOf(Looper.getMainLooper()).idle() }
        // The first and last name are joined with a space, and ##personid## becomes "P-1".
        assertEquals(listOf("Ada Lovelace", "P-1", 7, "https://a.example/?P-1"), listOf(login.currentName, login.currentPersonId, login.currentTobitUserId,
            SlitteURLHelper.checkAndCorrectUrl("https://a.example/?##personid##")))
    }
}
