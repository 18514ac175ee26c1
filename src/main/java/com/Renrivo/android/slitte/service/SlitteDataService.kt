package com.Renrivo.android.slitte.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.isSamePerson
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.utils.thread.TaskExecutor
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val EXTRA_DATA_TYPE = "EXTRA_DATA_TYPE"

/**
 * Performs the data request named by the [Globals.eDataTypes] extra of its start intent on a
 * worker thread, then stops itself.
 */
class SlitteDataService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val typeName = intent?.getStringExtra(EXTRA_DATA_TYPE)
        val type = Globals.eDataTypes.values().firstOrNull { it.name == typeName }
        if (type == null) {
            Log.w(TAG, "Unknown data request $typeName")
            stopSelf(startId)
            return START_NOT_STICKY
        }

        TaskExecutor.executeAsynchronous {
            try {
                if (type == Globals.eDataTypes.PushRegistration) {
                    registerPush()
                } else {
                    Log.w(TAG, "No handler for data request ${type.name}")
                }
            } catch (e: Exception) {
                Log.e(TAG, e, "Data request ${type.name} failed")
            } finally {
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Registers the stored push token for this device with the backend. On success the registered
     * person is stored as PREF_PUSH_PERSON_ID and the current same-person state as
     * PREF_INTERSOM_IS_SAME_USER, so the app re-registers only when it changes.
     */
    private fun registerPush() {
        val token = ChaynsFirebaseMessagingService.getTokenString(this)
        if (token.isNullOrEmpty()) {
            Log.w(TAG, "registerPush: no push token")
            return
        }
        val loginManager = LoginManager.getInstance()
        val personId = loginManager.currentPersonId
        val body = JSONObject()
            .put("token", token)
            .put("deviceId", DeviceIdentifier.getDeviceIdentifier(this))
            .put("siteId", SlitteApp.siteID)
            .put("personId", personId)
            .put("os", "Android")
            .toString()

        val requestBuilder = Request.Builder()
            .url(getString(R.string.push_registration_url))
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        loginManager.currentToken?.let { requestBuilder.header("Authorization", "Bearer $it") }

        OkHttpClient().newCall(requestBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                Log.e(TAG, "registerPush failed", LogData().add("code", response.code))
                return
            }
            Log.v(TAG, "registerPush succeeded")
            Preferences.setPreference(this, "PREF_PUSH_PERSON_ID", personId)
            val activity = SlitteActivity.getInstance()
            if (activity != null) {
                Preferences.setPreference(this, "PREF_INTERSOM_IS_SAME_USER", activity.isSamePerson())
            }
        }
    }

    object DataIntentFactory {
        @JvmStatic
        fun createDataRequestIntent(type: Globals.eDataTypes): Intent =
            Intent(SlitteApp.appContext, SlitteDataService::class.java)
                .putExtra(EXTRA_DATA_TYPE, type.name)
    }

    companion object {
        private const val TAG = "SlitteDataService"
    }
}
