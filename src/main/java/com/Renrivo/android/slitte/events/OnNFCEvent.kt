package com.Renrivo.android.slitte.events

/** Asks for NFC reading to be switched on or off. */
class OnNFCEvent(val enable: Boolean)
