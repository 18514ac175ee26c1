package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.utils.Preferences

/**
 * True when the logged-in person is the one the push registration was made for
 * ("PREF_PUSH_PERSON_ID").
 */
fun SlitteActivity.isSamePerson(): Boolean {
    val personId = LoginManager.getInstance().currentPersonId ?: return false
    return personId == Preferences.getPreference(this, "PREF_PUSH_PERSON_ID", null)
}
