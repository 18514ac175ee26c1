/*
 * Event carrying a login call's state and an access token that may be null.
 */
package com.Renrivo.android.slitte.events

import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall

class OnConfirmLoginEvent(val state: TobitLoginCall.STATES, val accessToken: String?)
