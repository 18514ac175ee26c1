/*
 * Event carrying a login state, which may be null.
 */
package com.Renrivo.android.slitte.events

import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall

class OnLoggedInEvent(val loginState: TobitLoginCall.STATES?)
