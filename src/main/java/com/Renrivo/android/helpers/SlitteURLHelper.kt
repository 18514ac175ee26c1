package com.Renrivo.android.helpers

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Patterns
import android.view.WindowManager
import android.webkit.URLUtil
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.extensions.addUrlParams
import com.Renrivo.android.extensions.fillPlaceholder
import com.Renrivo.android.extensions.fillUrlPlaceholder
import com.Renrivo.android.extensions.hasPlaceholder
import com.Renrivo.android.slitte.BuildConfig
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.tobit.android.tobittextlib.TobitTextLib
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Stateless holder; callers use the companion functions directly without creating an instance.
 */
class SlitteURLHelper {
    companion object {
        val TAG: String = SlitteURLHelper::class.java.name

        /**
         * The domain is appended to this query string after being URL-encoded in isChaynsSite.
         */
        private const val chaynsCheckDomainUrl =
            "https://domaininfo-service.example/v0.5/domaininfo?select=siteid&domain="

        private const val chaynsAppProtocolSelectTapp = "selectTapp"

        private const val chaynsAppProtocolSelectLocation = "selectLocation"

        /**
         * URLs starting with this scheme are left without an https prefix in checkAndCorrectUrl.
         */
        const val chaynsAppProtocolScheme = "chayns-6002108989://"

        /**
         * Check an URL and return a valid URL:
         * - placeholders are replaced
         * - the scheme is added if missing
         * - URL parameters are added
         *
         * @param url                URL to be checked. If this is empty or null an empty url is returned ("about:blank"). If the Url is missing a scheme a scheme is added automatically.
         * @param additionalParams   additional parameters to be added to the URL. Parameters must have the format "name=value" or "name=value1&name2=value2".
         * @param additionalPlaceholder a list of additional placeholders to be replaced in the url.
         * @param ignoreDefaultReplacements if true the default placeholders are not replaced
         * @return a valid url
         */
        fun checkAndCorrectUrl(url: String?, additionalParams: String? = null, additionalPlaceholder: Array<Pair<String, String>>? = null, ignoreDefaultReplacements: Boolean = false): String {

            // A null or empty input is logged as an error and becomes "about:blank" instead of
            // throwing.
            if (url.isNullOrEmpty()) {
                Log.e(
                    TAG,
                    IllegalArgumentException("Missing url"),
                    "Checked Url is missing",
                    LogData()
                        .add("original", url)
                )
                return "about:blank"
            } else {
                var checkedUrl = url

                // Caller-supplied placeholders are filled before the defaults, so they are applied
                // first; with no array the URL passes through unchanged.
                checkedUrl = additionalPlaceholder?.let { checkedUrl.fillPlaceholder(*it) } ?: checkedUrl

                if (!ignoreDefaultReplacements){
                    checkedUrl = replaceURLPlaceholder(checkedUrl)
                }

                if (!URLUtil.isValidUrl(checkedUrl) &&
                    !checkedUrl.startsWith(chaynsAppProtocolScheme)
                ) {
                    checkedUrl = "https://$checkedUrl"
                }

                // Only http(s) URLs get the extra parameters; app-scheme and other URLs are
                // returned right after placeholder replacement.
                if (URLUtil.isNetworkUrl(checkedUrl)) {
                    // A failed WEB_URL match is only logged; the URL is still processed and
                    // returned.
                    if (!Patterns.WEB_URL.matcher(checkedUrl).matches()) {
                        Log.e(TAG, "Checked Url is no WEB_URL", LogData()
                            .add("original", url)
                            .add("fixed", checkedUrl)
                        )
                    }

                    checkedUrl = checkedUrl.addUrlParams(additionalParams)

                    if (checkedUrl.endsWith("?") || checkedUrl.endsWith("&")) {
                        checkedUrl = checkedUrl.dropLast(1)
                    }
                }
                return checkedUrl
            }
        }

        /**
         * Gathers every default value only when the URL holds a placeholder. A value that cannot
         * be found is mapped to its own token, so that token stays in the URL unchanged.
         */
        private fun replaceURLPlaceholder(url: String): String {
            if(!url.hasPlaceholder()){
                return url
            }

            // UDID
            val udid = SlitteApp.appContext?.let {
                DeviceIdentifier.getDeviceIdentifier(it)
            }

            // app
            val appName = try {
                // A null appContext throws here, because only UnsupportedEncodingException is
                // caught; an encoding failure leaves the appname token in place.
                URLEncoder.encode(SlitteApp.appContext!!.getString(R.string.location_name), "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                null
            }

            // siteId
            val siteId = SlitteApp.appContext?.getString(R.string.site_id1) + "-" + SlitteApp.appContext?.getString(R.string.site_id2)

            // location ID
            val locationId =
                SlitteApp.appContext!!.resources.getInteger(R.integer.locationid).toString()

            // facebook name
            var facebookName = LoginManager.getInstance().currentFirstName
            // Missing names become empty strings, so ##facebookname## is always replaced, possibly
            // with nothing.
            if (facebookName == null) {
                facebookName = ""
            }
            var facebookLastName = LoginManager.getInstance().currentLastName
            if (facebookLastName == null) {
                facebookLastName = ""
            }
            val facebookId = LoginManager.getInstance().fbid
            val fbAccessToken = LoginManager.getInstance().fbAccessToken

            // Null only when both parts are empty; if one part is missing the result has a stray
            // space, e.g. "Anna ".
            val facebookUserName: String? =
                if (TextUtils.isEmpty(facebookName) && TextUtils.isEmpty(facebookLastName)) {
                    null
                } else {
                    "$facebookName $facebookLastName"
                }

            // Facebook Page ID
            val fbIDOnChaynsPage = SettingsManager.getINSTANCE(SlitteApp.appContext).facebookID

            // Person ID und Tobit User ID
            val personId =
                Preferences.getPreference(SlitteApp.appContext, "PREF_ACCOUNT_PRIVATE_PERSONID", null)
            // The siteColor line above masks off the alpha byte and prints six hex digits, so
            // 0xFF336699 gives "336699".
            val tobitId = LoginManager.getInstance().currentTobitUserId.toString()

            // Seite Color, ColorScheme und Font
            val siteColor =
                "%06X".format(SlitteApp.getDefaultColorSchemeColor() and 0xFFFFFF)
            // The color-scheme ID is derived from the same default color as ##color##.
            val colorSchemeId = SlitteApp.getColorSchemeID(SlitteApp.getDefaultColorSchemeColor()).toString()
            val fontId = SettingsManager.getINSTANCE(SlitteApp.appContext).font.toString()

            // display size
            val displaySize: String? = SlitteApp.appContext?.let {
                StaticMethods.getDisplaySize(it).toString()
            }

            // Sprache
            val lang: String? = TobitTextLib.getAppLang()

            // "1" if the location forces DARK or the device is in dark mode, otherwise "0".
            // Outside the chayns app it is null, so both color-mode tokens stay unreplaced.
            val colorMode: String? = if(SlitteApp.isChaynsApp) {
                if (SlitteActivity.instance?.locationColorMode === ColorManager.MODE.DARK) {
                    "1"
                } else if(SlitteApp.isDarkModeOn(SlitteActivity.instance)){
                    "1"
                }else{
                    "0"
                }
            } else {
                null
            }

            // On API 30 and above the height comes from the current window bounds, and on older
            // versions from DisplayHelper. Any exception, including a null context, yields null
            // and keeps the token.
            val screenHeight: String? = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    (SlitteApp.appContext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics.bounds.height().toString()
                } else {
                    DisplayHelper(SlitteApp.appContext!!).dimensions.height.toString()
                }
            } catch (ignored: Exception) {
                null
            }

            // The width follows the same API split and fallback as screenHeight.
            val contentWidth: String? = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    (SlitteApp.appContext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics.bounds.width().toString()
                } else {
                    DisplayHelper(SlitteApp.appContext!!).dimensions.width.toString()
                }
            } catch (ignored: Exception) {
                null
            }

            // The string "-1.0" marks an unknown location both when the preference is missing and
            // when it returns null.
            val longitude = Preferences.getPreference(SlitteApp.appContext, "PREF_LOCATION_LONG", "-1.0") ?: "-1.0"
            val latitude = Preferences.getPreference(SlitteApp.appContext, "PREF_LOCATION_LAT", "-1.0") ?: "-1.0"

            // The device identifier fills both ##udid## and ##tid##, while ##proflag## and ##pro##
            // are always "0"; colorMode fills both color-mode tokens.
            return url.fillUrlPlaceholder(
                "##proflag##" to "0",
                "##udid##" to (udid ?: "##udid##"),
                "##tid##" to (udid ?: "##tid##"),
                "##version##" to BuildConfig.VERSION_CODE.toString(),
                "##appname##" to (appName ?: "##appname##"),
                "##iosversion##" to Build.VERSION.SDK_INT.toString(),
                "##siteid##" to siteId,
                "##locationId##" to locationId,
                "##facebookname##" to facebookName,
                "##FacebookUsername##" to (facebookUserName ?: "##FacebookUsername##"),
                "##fbtoken##" to (fbAccessToken ?: "##fbtoken##"),
                "##facebookid##" to (facebookId ?: "##facebookid##"),
                "##fbPageId##" to (fbIDOnChaynsPage ?: "##fbPageId##"),
                "##os##" to "Android",
                "##colorscheme##" to colorSchemeId,
                "##personid##" to (personId ?: "##personid##"),
                "##displaysize##" to (displaySize ?: "##displaysize##"),
                "##pro##" to "0",
                "##longitude##" to longitude,
                "##latitude##" to latitude,
                "##tobituserid##" to tobitId,
                "##color##" to siteColor,
                "##lang##" to (lang ?: "##lang##"),
                "##fontid##" to fontId,
                "##davidSiteId##" to (SlitteApp.defaultServer ?: "##davidSiteId##"),
                "##colorMode##" to (colorMode ?: "##colorMode##"),
                "##deviceColorMode##" to (colorMode ?: "##deviceColorMode##"),
                "##screenHeight##" to (screenHeight ?: "##screenHeight##"),
                "##contentWidth##" to (contentWidth ?: "##contentWidth##"),
            )
        }

        /**
         * Returns at once; the callback runs later on an OkHttp worker thread with the site ID, or
         * null on any failure. Each call builds its own client with a 1 s connect timeout and a 2
         * s read timeout.
         */
        fun isChaynsSite(urlToCheck: String, callback: IValueCallback<String>) {
            val requestUrl = chaynsCheckDomainUrl + Uri.encode(urlToCheck)

            val client = OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(requestUrl)
                .header("Accept", "application/json")
                .get()
                .build()
            // delivers the site ID of the domain, or null if it could not be determined
            client.newCall(request).enqueue(object : Callback {
                // Covers connection errors and timeouts; the callback still fires, always with
                // null.
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, e, "isChaynsSite request failed", LogData().add("url", urlToCheck))
                    callback.callback(null)
                }

                // The HTTP status is not inspected, so an error response only yields a site ID if
                // its body happens to contain one.
                override fun onResponse(call: Call, response: Response) {
                    val siteId: String? = try {
                        // optString falls back to null when the key is missing. A missing body
                        // also gives null, and a non-JSON body throws and is caught below.
                        response.body?.string()?.let { JSONObject(it).optString("siteId", null) }
                    } catch (e: Exception) {
                        null
                    }
                    callback.callback(siteId)
                }
            })
        }
    }
}
