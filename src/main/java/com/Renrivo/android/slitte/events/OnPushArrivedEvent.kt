package com.Renrivo.android.slitte.events

/** [pushMessage] is the push as JSON text. */
class OnPushArrivedEvent(val pushMessage: String)
