package com.Renrivo.android.slitte.events

/** Posted when the user has answered the request to switch Bluetooth on. */
class OnBluetoothEnabledCallback
