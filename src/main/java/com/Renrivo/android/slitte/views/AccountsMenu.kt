/*
 * Answers, for the accounts menu, whether the signed-in person is the device's main account,
 * comparing LoginManager's current person id with the id stored in Preferences.
 */
package com.Renrivo.android.slitte.views

import android.content.Context
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.Preferences

/**
 * The menu of the accounts signed in on this device.
 */
class AccountsMenu(context: Context) {

    /**
     * Only the application context is kept, so the menu does not hold on to a passed-in activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * True while the logged-in person is the app's main account. The first person seen logged in
     * becomes the main account and is stored as PREF_MAIN_PERSON_ID.
     */
    val isMainUser: Boolean
        get() {
            val personId = LoginManager.getInstance().currentPersonId ?: return false
            val mainPersonId = Preferences.getPreference(appContext, "PREF_MAIN_PERSON_ID", null)
            if (mainPersonId == null) {
                Preferences.setPreference(appContext, "PREF_MAIN_PERSON_ID", personId)
                return true
            }
            return mainPersonId == personId
        }
}
