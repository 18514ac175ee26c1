/*
 * Attaches one ILogger to the shared Log facade at most once per process, remembering it in a
 * private field.
 */
package com.Renrivo.android.slitte.util

import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.ILogger

object LoggingUtil {
    private const val TAG = "LoggingUtil"

    /**
     * Set only inside the synchronized method, so two concurrent first calls cannot both attach a
     * logger.
     */
    private var externalLogger: ILogger? = null

    /**
     * Hands the logger to the in-house libraries, which all log through
     * [com.tobit.javaLogger.Log]. Only the first logger is attached; later calls are ignored.
     */
    @Synchronized
    fun addLoggerToExternalLibraries(logger: ILogger) {
        if (externalLogger != null) {
            Log.v(TAG, "addLoggerToExternalLibraries: logger already attached")
            return
        }
        externalLogger = logger
        Log.attach(logger)
        Log.v(TAG, "addLoggerToExternalLibraries: attached")
    }
}
