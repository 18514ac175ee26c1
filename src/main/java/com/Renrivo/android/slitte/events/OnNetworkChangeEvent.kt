/*
 * Event wrapping one network change response for its receivers.
 */
package com.Renrivo.android.slitte.events

import com.Renrivo.android.chayns.calls.data.NetworkChangeResponse

class OnNetworkChangeEvent(val response: NetworkChangeResponse)
