/*
 * Adapts the call library's ICallLogger to the app's Log: verbose entries carry the call data as
 * LogData when a map is given, and errors are logged with their throwable when there is one.
 */
package com.Renrivo.android.slitte.util

import com.Renrivo.android.chayns.calls.ICallLogger
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData

/**
 * Writes the traffic of the page-to-app calls to the app log.
 */
class ChaynsCallLogger : ICallLogger {
    override fun log(tag: String, message: String, data: Map<String, Any?>?) {
        if (data == null) {
            Log.v(tag, message)
            return
        }
        // Each map entry becomes one LogData field, in the map's iteration order.
        val logData = LogData()
        for ((key, value) in data) {
            logData.add(key, value)
        }
        Log.v(tag, message, logData)
    }

    override fun error(tag: String, message: String, throwable: Throwable?) {
        if (throwable == null) {
            Log.e(tag, message)
        } else {
            Log.e(tag, throwable, message)
        }
    }
}
