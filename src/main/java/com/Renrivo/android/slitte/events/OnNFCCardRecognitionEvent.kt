package com.Renrivo.android.slitte.events

/** Sent to the page as it is, so it is also the payload of the NFC recognition callback. */
class OnNFCCardRecognitionEvent(val isConnected: Boolean)
