/*
 * Singleton that reads every value from the preferences on each access, so the instance caches no
 * user state. Token checks decode the JWT payload in expiryOf. The web token's expiry drives
 * checkTokenRenew, which a main-looper Handler reruns every five minutes while the loop is
 * started. Renewal and the badge fetch go through BackendRequest, user data is read with Gson, and
 * login only logs a warning.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.network.BackendRequest
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData
import org.json.JSONException
import org.json.JSONObject

/**
 * Tokens and data of the logged-in user, kept in the preferences. No sign-in service is built in:
 * the tokens are stored by whoever signs the user in; the user data is the "PREF_USER_DATA" JSON
 * that UserManager fetches.
 */
class LoginManager private constructor() {

    enum class SmartClientStatus { ACTIVE, INACTIVE }

    /**
     * The renew loop is scheduled on the main looper, so each checkTokenRenew call starts on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val renewRunnable: Runnable = object : Runnable {
        override fun run() {
            checkTokenRenew()
            // Rescheduled after each check, so the loop keeps going until stopRenewLoop removes
            // the pending run.
            handler.postDelayed(this, RENEW_INTERVAL_MS)
        }
    }

    private val context: Context?
        get() = SlitteApp.appContext

    val currentToken: String?
        get() = Preferences.getPreference(context, "PREF_LOGIN_TOKEN", null)

    val webToken: String?
        get() = Preferences.getPreference(context, "PREF_WEB_TOKEN", null)

    /**
     * JvmName keeps Java callers on getFBAccessToken rather than getFbAccessToken.
     */
    @get:JvmName("getFBAccessToken")
    val fbAccessToken: String?
        get() = Preferences.getPreference(context, "PREF_FB_ACCESS_TOKEN", null)

    @get:JvmName("getFBID")
    val fbid: String?
        get() = Preferences.getPreference(context, "PREF_FB_ID", null)

    /**
     * An empty token counts as logged out, just as null does.
     */
    val isLoggedIn: Boolean
        get() = !currentToken.isNullOrEmpty()

    val isFBLoggedIn: Boolean
        get() = !fbAccessToken.isNullOrEmpty()

    /** False without a web token or when its expiry cannot be read. */
    val isWebTokenExpired: Boolean
        get() {
            // No web token or no readable exp gives false, so without force no renewal starts from
            // such a token.
            val expiresAt = expiryOf(webToken) ?: return false
            return expiresAt <= System.currentTimeMillis()
        }

    val currentFirstName: String?
        get() = user()?.firstName

    val currentLastName: String?
        get() = user()?.lastName

    val currentName: String?
        get() = listOfNotNull(currentFirstName, currentLastName).joinToString(" ").ifEmpty { null }

    val currentPersonId: String?
        get() = user()?.personId

    val currentTobitUserId: Int
        get() = user()?.userId ?: 0

    val isSmartClientActive: SmartClientStatus
        get() = if (Preferences.getPreference(context, "PREF_SMART_CLIENT_ACTIVE", false)) SmartClientStatus.ACTIVE else SmartClientStatus.INACTIVE

    /** Header value: "1" while the user browses incognito, else "0". */
    fun getIncognitoMode(): String = if (Preferences.getPreference(context, "PREF_INCOGNITO_MODE", false)) "1" else "0"

    fun login(activity: Activity, flag: Boolean) {
        Log.w(TAG, "No sign-in service available", LogData().add("activity", activity.javaClass.simpleName).add("flag", flag))
    }

    /** Checks the token now ([now]) or after one interval, then every interval. */
    fun startRenewLoop(now: Boolean) {
        // Removing first keeps a single pending run however often the loop is started.
        handler.removeCallbacks(renewRunnable)
        if (now) {
            handler.post(renewRunnable)
        } else {
            handler.postDelayed(renewRunnable, RENEW_INTERVAL_MS)
        }
    }

    fun stopRenewLoop() {
        handler.removeCallbacks(renewRunnable)
    }

    /**
     * Renews the token when the web token has expired or [force] is set. The renewed token
     * replaces both the login and the web token.
     */
    fun checkTokenRenew(force: Boolean = false) {
        // Without a login token there is nothing to renew, even when forced.
        val token = currentToken ?: return
        if (!force && !isWebTokenExpired) {
            return
        }
        BackendRequest.get(TAG, R.string.token_renew_url, token) { body ->
            try {
                // The answer must be a JSON object with a string "token"; otherwise the error is
                // logged and both stored tokens stay as they were.
                val renewed = JSONObject(body).getString("token")
                Preferences.setPreference(context, "PREF_LOGIN_TOKEN", renewed)
                Preferences.setPreference(context, "PREF_WEB_TOKEN", renewed)
                Log.v(TAG, "Token renewed")
            } catch (e: JSONException) {
                Log.e(TAG, e, "Token renew answer not readable")
            }
        }
    }

    fun checkCurrentGuardedToken() {
        val token = currentToken
        if (token == null) {
            Log.v(TAG, "No token to check")
            return
        }
        // Checks the login token's own expiry; this only logs and changes nothing.
        val expiresAt = expiryOf(token)
        when {
            expiresAt == null -> Log.w(TAG, "Current token has no readable expiry")
            expiresAt <= System.currentTimeMillis() -> Log.w(TAG, "Current token expired", LogData().add("expiresAt", expiresAt))
            else -> Log.v(TAG, "Current token valid", LogData().add("expiresAt", expiresAt))
        }
    }

    /** Requests the badge counts of the smart client and stores the answer in "PREF_SMART_CLIENT_BADGES". */
    fun updateSmartClientBadges() {
        val token = currentToken ?: return
        // Stored only when a token exists; the answer is stored as it arrives, without parsing.
        BackendRequest.get(TAG, R.string.smart_client_badges_url, token) { Preferences.setPreference(context, "PREF_SMART_CLIENT_BADGES", it) }
    }

    private fun user(): UserData? {
        // The stored JSON is read and parsed again on every call, so each name or id getter does
        // its own parse.
        val json = Preferences.getPreference(context, "PREF_USER_DATA", null) ?: return null
        return try {
            Gson().fromJson(json, UserData::class.java)
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, e, "Stored user data not readable")
            null
        }
    }

    /** Expiry in ms from the JWT payload's "exp", null when the token is no readable JWT. */
    private fun expiryOf(token: String?): Long? {
        // The payload is the second dot-separated part; a token without a dot gives null.
        val payload = token?.split(".")?.getOrNull(1) ?: return null
        return try {
            // JWT payloads are unpadded base64url, hence these flags; invalid base64 throws
            // IllegalArgumentException.
            val json = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
            val exp = JSONObject(json).optLong("exp", 0L)
            // exp is in seconds: 1700000000 becomes 1700000000000 ms. A missing or zero exp gives
            // null.
            if (exp > 0L) exp * 1000L else null
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, e, "Token payload not readable")
            null
        } catch (e: JSONException) {
            Log.w(TAG, e, "Token payload not readable")
            null
        }
    }

    private class UserData(
        val firstName: String? = null,
        val lastName: String? = null,
        val personId: String? = null,
        val userId: Int = 0
    )

    companion object {
        private const val TAG = "LoginManager"
        /**
         * 5 × 60 × 1000 = 300000 ms.
         */
        private const val RENEW_INTERVAL_MS = 5 * 60 * 1000L

        private val sInstance: LoginManager by lazy { LoginManager() }

        fun getInstance(): LoginManager = sInstance

        /**
         * The getter gets another JVM name so it does not clash with the getInstance() function of
         * the same signature.
         */
        @get:JvmName("getInstanceProperty")
        val instance: LoginManager
            get() = getInstance()
    }
}
