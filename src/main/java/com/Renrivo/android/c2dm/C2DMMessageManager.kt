/*
 * Keeps a per-site JSON list of shown push notifications in the preferences and, on request, drops
 * the list, cancels each listed notification by id and hands the list back. A single eagerly
 * created instance is reached through getInstance, since the constructor is private.
 */
package com.Renrivo.android.c2dm

import androidx.core.app.NotificationManagerCompat
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.tobit.javaLogger.Log
import org.json.JSONArray
import org.json.JSONException

/**
 * Store of push notifications that are shown grouped per site. They are kept in the preference
 * "PREF_GROUPED_NOTIFICATIONS_<siteId>" as a JSON array of objects with a "notificationId".
 */
class C2DMMessageManager private constructor() {

    /**
     * Removes the stored grouped notifications of the site, cancels them in the notification bar
     * and returns them (empty when none were stored).
     */
    fun getAndRemoveGroupedNotifications(siteId: String): JSONArray {
        val context = SlitteApp.appContext ?: return JSONArray()
        val key = "PREF_GROUPED_NOTIFICATIONS_$siteId"
        val stored = Preferences.getPreference(context, key, null) ?: return JSONArray()
        // The key is removed before parsing, so an unreadable value is discarded and not retried
        // on the next call.
        Preferences.removePreference(context, key)

        val notifications = try {
            JSONArray(stored)
        } catch (e: JSONException) {
            Log.e(TAG, e, "Stored grouped notifications of $siteId are unreadable")
            return JSONArray()
        }

        val notificationManager = NotificationManagerCompat.from(context)
        for (i in 0 until notifications.length()) {
            // Entries that are not objects or lack a usable notificationId fall back to -1 and are
            // skipped, but they stay in the returned array.
            val notificationId = notifications.optJSONObject(i)?.optInt("notificationId", -1) ?: -1
            if (notificationId != -1) {
                notificationManager.cancel(notificationId)
            }
        }
        Log.v(TAG, "Removed ${notifications.length()} grouped notifications of $siteId")
        return notifications
    }

    companion object {
        private const val TAG = "C2DMMessageManager"
        private val sharedInstance = C2DMMessageManager()

        @JvmStatic
        fun getInstance(): C2DMMessageManager = sharedInstance
    }
}
