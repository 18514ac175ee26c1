/*
 * Two-level concurrent map from call group to call id to handler function; addCalls merges a whole
 * map into a group and getCall returns null for an unknown group or id without creating anything.
 */
package com.Renrivo.android.chayns.calls

import com.Renrivo.android.chayns.calls.data.CallTypes
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KFunction

/**
 * Registry of call handlers, keyed by call type and call id. Calls are added on the UI thread and
 * looked up on the JavaScript bridge thread.
 */
class ChaynsCalls(private val logger: ICallLogger) {
    private val registry = ConcurrentHashMap<CallTypes, ConcurrentHashMap<Int, KFunction<*>>>()

    /**
     * Later entries replace earlier ones with the same id and type.
     */
    fun addCalls(calls: Map<Int, KFunction<*>>, type: CallTypes = CallTypes.General) {
        // For example, adding {1: f} and later {1: g} to General makes getCall(1) return g.
        registry.getOrPut(type) { ConcurrentHashMap() }.putAll(calls)
        logger.log(TAG, "addCalls", mapOf("type" to type.name, "count" to calls.size))
    }

    fun getCall(callType: Int, type: CallTypes = CallTypes.General): KFunction<*>? {
        return registry[type]?.get(callType)
    }

    companion object {
        private const val TAG = "ChaynsCalls"
    }
}
