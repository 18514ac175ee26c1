/*
 * Builds GlobalInformation in two ways from the same stored preferences: as JSON from
 * getGlobalInformation, and as the Gson serialisation of the typed object. It checks the values of
 * both, and that both agree except where they are known to differ.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.slitte.SvcTestKit
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlobalInformationServicesTest {
    @Test
    fun jsonAndTypedInformationAgree() {
        SvcTestKit.reset()
        // Two navigation items are stored, the second marked not displayed, together with one
        // subtapp, the location settings and a user.
        SvcTestKit.prefs.edit().putString("PREF_NAVIGATION_ITEMS", """[{"tappID":1,"text":"N"},{"tappID":3,"displayed":false}]""")
            .putString("PREF_SUBTAPPS", """[{"tappID":9}]""").putString("PREF_LOCATION_SETTINGS", """{"chaynsProLicence":true,"domain":"d","colorMode":1,"streamUrl":"s"}""")
            .putString("PREF_USER_DATA", """{"firstName":"A","lastName":"L","personId":"P","userId":4}""").commit()
        val tab = Gson().fromJson("""{"tappID":1}""", Tab::class.java)
        val json = GlobalInformation.getGlobalInformation(tab)
        val typed = JSONObject(Gson().toJson(GlobalInformation(tab)))
        val (info, typedInfo) = listOf(json, typed).map { it.getJSONObject("AppInfo") }
        val colors = info.getJSONObject("SchemeColors")
        // A licence of true reads as 1. The JSON lists one tapp because the undisplayed item is
        // left out, while the typed form lists both.
        assertEquals("[4, 12345-67890, Slitte Site, 7018, 1, 378, #0055A4, #FFFFFF, s, 1, 1, 2, 9, d, #0055A4, 1]", listOf(info["ColorScheme"], info["SiteID"],
            info["Title"], info["Version"], info["ChaynsProLicence"], info["LocationID"], colors["C100"], colors["Text"], info.getJSONObject("PlaybackInfo")["StreamURL"],
            info.getJSONObject("TappSelected")["TappID"], info.getJSONArray("Tapps").length(), typedInfo.getJSONArray("Tapps").length(),
            typedInfo.getJSONArray("SubTapps").getJSONObject(0)["TappID"], typedInfo["Domain"], typedInfo["Color"], typedInfo["ColorMode"]).toString())
        // Every other key must have the same string form in both. Tapps and TappSelected are
        // skipped because they differ.
        info.keys().forEach { if (it != "Tapps" && it != "TappSelected") assertEquals(it, info[it].toString(), typedInfo[it].toString()) }

        assertEquals("""{"LineHeight":21,"Margin":{"Bottom":10,"Left":0,"Right":0,"Top":0},"Size":15}""",
            json.getJSONObject("Device").getJSONObject("Metrics")["BodyText"].toString())
        // Only the typed AppUser carries Language "en". Removing it lets both users compare equal
        // below.
        assertEquals("en", typed.getJSONObject("AppUser").remove("Language"))
        // FullName and FacebookUserName are both built from first and last name.
        assertEquals("""{"FacebookUserName":"A L","PersonID":"P","TobitUserID":4,"FirstName":"A","LastName":"L","FullName":"A L"}""", json["AppUser"].toString())
        listOf("Device", "AppUser").forEach { assertEquals(json[it].toString(), typed[it].toString()) }
    }
}
