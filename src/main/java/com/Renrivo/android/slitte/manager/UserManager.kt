package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Data of the logged-in user, kept as the server's JSON in PREF_USER_DATA.
 */
class UserManager {

    private val client: OkHttpClient by lazy { OkHttpClient() }

    fun fetchUser() {
        val context = SlitteApp.appContext ?: return
        val token = LoginManager.getInstance().currentToken
        if (token == null) {
            Log.v(TAG, "fetchUser skipped: not logged in")
            return
        }

        val request = Request.Builder()
            .url(context.getString(R.string.user_url))
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, e, "fetchUser failed")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        Log.w(TAG, "fetchUser failed", LogData().add("code", it.code))
                        return
                    }
                    val body = it.body?.string() ?: return
                    Preferences.setPreference(context, "PREF_USER_DATA", body)
                }
            }
        })
    }

    companion object {
        private const val TAG = "UserManager"
    }
}
