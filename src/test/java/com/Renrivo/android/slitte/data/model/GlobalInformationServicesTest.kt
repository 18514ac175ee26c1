package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.slitte.SvcTestKit
import com.Renrivo.android.slitte.SvcTestKit.app
import com.Renrivo.android.slitte.manager.SettingsManager
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlobalInformationServicesTest {

    @Before
    fun setUp() {
        SvcTestKit.resetVariant()
        SvcTestKit.setStatic(SettingsManager::class.java, "INSTANCE")
    }

    /** Every value of [expected] is in [actual] at the same place. */
    private fun assertIn(expected: Any, actual: Any, path: String) {
        when (expected) {
            is JSONObject -> expected.keys().forEach { assertIn(expected.get(it), (actual as JSONObject).get(it), "$path.$it") }
            is JSONArray -> (0 until expected.length()).forEach { assertIn(expected.get(it), (actual as JSONArray).get(it), "$path[$it]") }
            else -> assertEquals(path, expected.toString(), actual.toString())
        }
    }

    @Test
    fun jsonAndTypedInformationAgree() {
        SvcTestKit.prefs.edit()
            .putString("PREF_NAVIGATION_ITEMS", """[{"tappID":1,"name":"news","text":"News","sortId":2},{"tappID":3,"text":"Hidden","displayed":false}]""")
            .putString("PREF_SUBTAPPS", """[{"tappID":9,"text":"Sub","layoutOptions":{"viewMode":"EXCLUSIVE"}}]""")
            .putString("PREF_LOCATION_SETTINGS", """{"chaynsProLicence":true,"domain":"shop.example","language":"de","colorMode":1,"streamUrl":"https://radio.example"}""")
            .putString("PREF_USER_DATA", """{"firstName":"Ann","lastName":"Lee","personId":"P-1","userId":42}""")
            .putString("PREF_LOGIN_TOKEN", "tok").commit()
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.android.vending")
        val tab = Gson().fromJson("""{"tappID":1,"name":"news","text":"News","sortId":2}""", Tab::class.java)

        val json = GlobalInformation.getGlobalInformation(tab)
        val typed = JSONObject(Gson().toJson(GlobalInformation(tab)))

        val info = json.getJSONObject("AppInfo")
        assertEquals(
            """[4,"12345-67890","Slitte Site","7018",1,378,"com.android.vending","#0055A4","#FFFFFF","News",1,"https:\/\/radio.example"]""",
            JSONArray(listOf(info["ColorScheme"], info["SiteID"], info["Title"].toString(), info["Version"], info["ChaynsProLicence"], info["LocationID"],
                info["Store"], info.getJSONObject("SchemeColors")["C100"], info.getJSONObject("SchemeColors")["Text"],
                info.getJSONObject("TappSelected")["ShowName"], info.getJSONArray("Tapps").length(), info.getJSONObject("PlaybackInfo")["StreamURL"])).toString()
        )
        info.getJSONObject("SchemeColors").let { c -> c.keys().forEach { assertTrue(c.getString(it).matches(Regex("#[0-9A-F]{6}"))) } }
        val device = json.getJSONObject("Device")
        assertEquals(DeviceIdentifier.getDeviceIdentifier(app), device["UID"])
        assertEquals("en", device["LanguageID"])
        assertEquals("""{"LineHeight":21,"Margin":{"Bottom":10,"Left":0,"Right":0,"Top":0},"Size":15}""", device.getJSONObject("Metrics")["BodyText"].toString())
        val user = json.getJSONObject("AppUser")
        assertEquals(listOf("P-1", 42, "Ann Lee", "tok"), listOf(user["PersonID"], user["TobitUserID"], user["FullName"], user["TobitAccessToken"]))

        info.remove("Tapps")
        assertIn(json, typed, "")
        val typedInfo = typed.getJSONObject("AppInfo")
        assertEquals(2, typedInfo.getJSONArray("Tapps").length())
        assertEquals("""{"InternalName":"news","ShowName":"News","SortID":2,"TappID":1,"ExclusiveView":false,"SubTapp":false,"HiddenFromMenu":false}""",
            typedInfo.getJSONArray("Tapps")[0].toString())
        assertEquals(listOf(9, true, true), typedInfo.getJSONArray("SubTapps").getJSONObject(0).let { listOf(it["TappID"], it["ExclusiveView"], it["SubTapp"]) })
        assertEquals(listOf("shop.example", "#0055A4", 1, "de", "en"),
            listOf(typedInfo["Domain"], typedInfo["Color"], typedInfo["ColorMode"], typedInfo["Language"], typed.getJSONObject("AppUser")["Language"]))
    }
}
