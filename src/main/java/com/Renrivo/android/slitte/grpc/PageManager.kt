package com.Renrivo.android.slitte.grpc

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Navigation (bottom bar) items, kept as JSON in "PREF_NAVIGATION_ITEMS".
 */
class PageManager private constructor() {

    private val client = OkHttpClient()
    private var navigationJson: String? = null
    private var navigationItems = ArrayList<Tab>()

    /** Parsed again whenever the stored JSON changes. */
    val navigationPageList: ArrayList<Tab>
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
        val url = SlitteApp.appContext?.getString(R.string.navigation_items_url) ?: return
        val builder = try {
            Request.Builder().url(url).get()
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e, "Invalid navigation items url")
            return
        }
        LoginManager.getInstance().currentToken?.let { builder.header("Authorization", "Bearer $it") }

        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, e, "Fetching navigation items failed")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body?.string()
                    if (!it.isSuccessful || body == null) {
                        Log.w(TAG, "Fetching navigation items failed", LogData().add("code", it.code))
                        return
                    }
                    if (parse(body) == null) {
                        return
                    }
                    Preferences.setPreference(SlitteApp.appContext, "PREF_NAVIGATION_ITEMS", body)
                    Log.v(TAG, "Navigation items updated", LogData().add("count", navigationPageList.size))
                }
            }
        })
    }

    fun getNavigationItemById(id: Int): Tab? = navigationPageList.firstOrNull { it.tappID == id }

    private fun parse(json: String?): ArrayList<Tab>? {
        if (json == null) {
            return null
        }
        return try {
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
