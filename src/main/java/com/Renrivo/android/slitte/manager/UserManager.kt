package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.network.BackendRequest
import com.Renrivo.android.slitte.utils.Preferences
import com.tobit.javaLogger.Log

/**
 * Data of the logged-in user, kept as the server's JSON in PREF_USER_DATA.
 */
class UserManager {

    fun fetchUser() {
        val context = SlitteApp.appContext ?: return
        val token = LoginManager.getInstance().currentToken
        if (token == null) {
            Log.v(TAG, "fetchUser skipped: not logged in")
            return
        }

        BackendRequest.get(TAG, R.string.user_url, token) {
            Preferences.setPreference(context, "PREF_USER_DATA", it)
            // the "##personid##" placeholder of URLs reads this key
            LoginManager.getInstance().currentPersonId?.let { id -> Preferences.setPreference(context, "PREF_ACCOUNT_PRIVATE_PERSONID", id) }
        }
    }

    companion object {
        private const val TAG = "UserManager"
    }
}
