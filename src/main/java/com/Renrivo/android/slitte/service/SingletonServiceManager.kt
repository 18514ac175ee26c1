package com.Renrivo.android.slitte.service

import com.tobit.javaLogger.Log

object SingletonServiceManager {
    private const val TAG = "SingletonServiceManager"

    @Volatile
    private var isAudioStreamServiceStarted = false

    /** Records that the audio stream service was started (true) or is gone (false). */
    fun setAudioStreamService(value: Boolean) {
        isAudioStreamServiceStarted = value
        Log.v(TAG, "setAudioStreamService: $value")
    }
}
