/*
 * Receives the page's JSON calls on the JavaScript bridge thread, parses them, looks up the
 * handler in ChaynsCalls by call id and group, and invokes it with the call's value object and a
 * function that answers. Answers and errors are serialised to JSON and posted to the web view's
 * thread, where they run as callback(json); in the page.
 */
package com.Renrivo.android.chayns.calls

import android.webkit.JavascriptInterface
import com.Renrivo.android.chayns.calls.data.CallTypes
import com.Renrivo.android.chayns.calls.data.ICallsWebview
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.InvocationTargetException

/**
 * JavaScript interface through which the page sends its calls. It registers itself on the web
 * view (as [JS_INTERFACE_NAME]) when it is built.
 */
class ChaynsCallInterface(
    private val webView: ICallsWebview,
    private val calls: ChaynsCalls,
    private val logger: ICallLogger,
    val environment: Environment = Environment.ChaynsApp
) {
    enum class Environment {
        ChaynsApp,
        ChaynsAppLocation
    }

    init {
        webView.addJavascriptInterface(this, JS_INTERFACE_NAME)
    }

    /**
     * One call as JSON: `{"callType": 178.0, "value": {...}, "callback": "window.fn", "type": "Payment"}`.
     * Runs the handler on the calling (bridge) thread; a failure is logged and, when a callback
     * name was read, answered with `{"error": "<message>"}`.
     */
    @JavascriptInterface
    fun jsonCall(json: String) {
        // Declared outside the try so the catch can still answer when a later step fails; if
        // parsing itself fails it stays null and no answer is sent.
        var callback: String? = null
        try {
            val call = JsonParser.parseString(json).asJsonObject
            callback = call.stringOrNull("callback")
            // Read as a double and truncated, so 178.0 and 178 both give 178; a missing key throws
            // here, and a value that is not a number throws in asDouble, both ending in the catch.
            val callType = call.get("callType")?.asDouble?.toInt()
                    ?: throw IllegalArgumentException("callType missing")
            // An unknown group name makes valueOf throw, so the call fails with an error answer; a
            // missing or empty type means General.
            val type = call.stringOrNull("type")?.let { CallTypes.valueOf(it) } ?: CallTypes.General
            val value = call.get("value")
            // Anything other than a JSON object, such as an array or a missing value, becomes an
            // empty object.
            val params = if (value != null && value.isJsonObject) value.asJsonObject else JsonObject()

            logger.log(TAG, "jsonCall", mapOf(
                    "callType" to callType,
                    "type" to type.name,
                    "environment" to environment.name,
                    "callback" to callback,
                    "value" to params.toString()))

            val function = calls.getCall(callType, type)
                    ?: throw IllegalArgumentException("unknown callType $callType ($type)")
            val callbackName = callback
            val answer: (Any?) -> Unit = { result -> sendResult(callbackName, result) }
            function.call(params, answer)
        } catch (e: Throwable) {
            // Handlers invoked by reflection arrive wrapped in InvocationTargetException;
            // unwrapping reports the handler's own exception, and one without a message, such as a
            // bare NullPointerException, is reported by its class name.
            val cause = (e as? InvocationTargetException)?.targetException ?: e
            val message = cause.message ?: cause.javaClass.simpleName
            logger.error(TAG, "jsonCall failed: $message, json: $json", cause)
            val error = JsonObject()
            error.addProperty("error", message)
            send(callback, error.toString())
        }
    }

    private fun sendResult(callback: String?, result: Any?) {
        try {
            send(callback, gson.toJson(result))
        } catch (e: Exception) {
            logger.error(TAG, "answer to $callback failed", e)
        }
    }

    private fun send(callback: String?, json: String) {
        if (callback.isNullOrEmpty()) {
            return
        }
        logger.log(TAG, "answer", mapOf("callback" to callback, "json" to json))
        webView.post { webView.evaluateJavascript("$callback($json);", null) }
    }

    private fun JsonObject.stringOrNull(key: String): String? {
        val element: JsonElement? = get(key)
        if (element == null || !element.isJsonPrimitive) {
            return null
        }
        return element.asString.takeIf { it.isNotEmpty() }
    }

    companion object {
        private const val TAG = "ChaynsCallInterface"
        private const val JS_INTERFACE_NAME = "ChaynsCallInterface"
        private val gson = Gson()
    }
}
