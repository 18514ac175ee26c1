package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

/**
 * Maps the call ids of one area to bound handlers `fun name(params: JsonObject, answer: (Any?) -> Unit)`.
 *
 * Call ids (unique across all factories):
 * - 66 access token change, 200 login, 201 reconfirm login, 202 login URL params, 203 Facebook permissions (login)
 * - 174, 178 dialogs, 179 dialog result from the dialog's page (dialog)
 * - 210 QR code, 211 advanced QR code (QR code)
 * - 220 NFC RFID, 221 NFC card recognition, 222 NFC silent disconnect (NFC)
 * - 230 Bluetooth enabled (Bluetooth); 235 BLE beacon search, 236 BLE devices (BLE devices)
 * - 240 network listener (network)
 * - 250 keep screen on, 251 permission request, 252 speech to text, 253 file chooser (device)
 * - 260 geo location (geo location)
 * - 270 global data, 271 server change (data)
 * - 280 tapp action callback, 281 action callback, 282 tapp visibility, 283 DOM ready (tapp)
 * - 290 show FAB, 291 hide FAB, 292 hot cards, 293 error listener (UI actions)
 * - 300 background colour, 301 over-scroll, 302 close internal, 303 close communication view,
 *   304 back button, 305 disable back navigation, 306 refresh requested (tapp web view only),
 *   307 design setting change (location web view only) (UI)
 */
interface ChaynsCallFactory {
    fun initFactory(): Map<Int, KFunction<*>>
}

internal fun JsonObject.optString(name: String): String? {
    val element = get(name)
    return when {
        element == null || element.isJsonNull -> null
        element.isJsonPrimitive -> element.asString
        else -> element.toString()
    }
}

internal fun JsonObject.optInt(name: String): Int? = get(name)?.takeUnless { it.isJsonNull }?.asInt

internal fun JsonObject.optBoolean(name: String): Boolean? = get(name)?.takeUnless { it.isJsonNull }?.asBoolean

/** Each value fired for [key] answers the call; `"remove": true` in the params unregisters it instead. */
internal fun IChaynsWebView.registerCallback(key: ChaynsWebViewCallback, params: JsonObject, answer: (Any?) -> Unit) {
    if (params.optBoolean("remove") == true) {
        removeCallback(key)
    } else {
        setCallback(key, IValueCallback<Any?> { value -> answer(value) })
    }
}
