/*
 * Two logging hooks for the call bridge; both extra arguments default to null.
 */
package com.Renrivo.android.chayns.calls

/**
 * Logs the traffic of the page-to-app call bridge.
 */
interface ICallLogger {
    fun log(tag: String, message: String, data: Map<String, Any?>? = null)

    fun error(tag: String, message: String, throwable: Throwable? = null)
}
