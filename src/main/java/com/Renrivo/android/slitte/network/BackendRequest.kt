package com.Renrivo.android.slitte.network

import androidx.annotation.StringRes
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type

/**
 * One GET to the backend URL in the string resource [urlRes], with [token] as bearer when given.
 * The body of a 2xx answer goes to [onBody] on OkHttp's thread; failures are logged under [tag].
 */
object BackendRequest {
    private val client by lazy { OkHttpClient() }

    fun get(tag: String, @StringRes urlRes: Int, token: String?, onBody: (String) -> Unit) {
        val url = SlitteApp.appContext?.getString(urlRes) ?: return
        val builder = try {
            Request.Builder().url(url).get()
        } catch (e: IllegalArgumentException) {
            Log.e(tag, e, "Invalid url", LogData().add("url", url))
            return
        }
        token?.let { builder.header("Authorization", "Bearer $it") }
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e, "Request failed", LogData().add("url", url))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body?.string()
                    if (!it.isSuccessful || body == null) {
                        Log.w(tag, "Request failed", LogData().add("url", url).add("code", it.code))
                        return
                    }
                    onBody(body)
                }
            }
        })
    }

    /**
     * Loads [urlRes] with the logged-in user's token and stores the answer under [key] only when it
     * parses as [type]; a failed or unreadable answer keeps what was stored.
     */
    fun fetchInto(tag: String, @StringRes urlRes: Int, key: String, type: Type) {
        get(tag, urlRes, LoginManager.getInstance().currentToken) { body ->
            try {
                if (Gson().fromJson<Any>(body, type) != null) {
                    Preferences.setPreference(SlitteApp.appContext, key, body)
                }
            } catch (e: JsonSyntaxException) {
                Log.e(tag, e, "Answer not readable", LogData().add("key", key))
            }
        }
    }
}
