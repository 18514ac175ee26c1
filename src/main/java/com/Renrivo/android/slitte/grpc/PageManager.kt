/*
 * Singleton that caches the navigation items parsed from the JSON stored under
 * PREF_NAVIGATION_ITEMS. The list getter rereads the stored string on each call and parses it
 * again only when it differs from the last string seen. fetchNavigationItems downloads new JSON
 * and stores it only if it parses, so the next getter call picks it up. getNavigationItemById
 * searches that list by tappID.
 */
package com.Renrivo.android.slitte.grpc

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.network.BackendRequest
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData

/**
 * Navigation (bottom bar) items, kept as JSON in "PREF_NAVIGATION_ITEMS".
 */
class PageManager private constructor() {

    private var navigationJson: String? = null
    private var navigationItems = ArrayList<Tab>()

    /** Parsed again whenever the stored JSON changes. */
    val navigationPageList: ArrayList<Tab>
        /**
         * Synchronized so the JSON string and its list change together; a null or unreadable
         * string gives an empty list, which is kept until the stored string changes.
         */
        @Synchronized get() {
            val json = Preferences.getPreference(SlitteApp.appContext, "PREF_NAVIGATION_ITEMS", null)
            if (json != navigationJson) {
                navigationItems = parse(json) ?: ArrayList()
                navigationJson = json
            }
            return navigationItems
        }

    /** Loads the navigation items from the server, stores them and refreshes the list. */
    fun fetchNavigationItems() {
        BackendRequest.get(TAG, R.string.navigation_items_url, LoginManager.getInstance().currentToken) { body ->
            if (parse(body) != null) {
                Preferences.setPreference(SlitteApp.appContext, "PREF_NAVIGATION_ITEMS", body)
                Log.v(TAG, "Navigation items updated", LogData().add("count", navigationPageList.size))
            }
        }
    }

    fun getNavigationItemById(id: Int): Tab? = navigationPageList.firstOrNull { it.tappID == id }

    private fun parse(json: String?): ArrayList<Tab>? {
        if (json == null) {
            return null
        }
        return try {
            // An anonymous TypeToken keeps the generic element type, so Gson builds Tab objects
            // rather than maps.
            Gson().fromJson<ArrayList<Tab>>(json, object : TypeToken<ArrayList<Tab>>() {}.type)
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, e, "Navigation items not readable")
            null
        }
    }

    companion object {
        private const val TAG = "PageManager"

        private val sInstance: PageManager by lazy { PageManager() }

        fun getInstance(): PageManager = sInstance
    }
}
