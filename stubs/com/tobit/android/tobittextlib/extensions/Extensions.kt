// Stand-in for the maker's text library extensions (com.tobit.android.tobittextlib.extensions).
package com.tobit.android.tobittextlib.extensions

import android.content.res.AssetManager
import com.Renrivo.android.slitte.SlitteApp
import com.tobit.android.tobittextlib.TobitTextLib
import com.tobit.javaLogger.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

private const val TAG = "TextExtensions"
private const val FALLBACK_LANG = "en"

/** Text tables by language, each read once from assets `texts/<lang>.json`. */
private val textTables = ConcurrentHashMap<String, Map<String, String>>()

/**
 * The text for this key in the app language, with every pair's key (e.g. `##name##`) replaced by
 * its value. A key without text is logged and answered with the key itself.
 */
fun String.getTextString(vararg replacements: Pair<String, Any>): String {
    val text = textTable(TobitTextLib.getAppLang())?.get(this)
    if (text == null) {
        Log.w(TAG, "No text for key $this")
        return this
    }
    return replacements.fold(text) { result, (placeholder, value) -> result.replace(placeholder, value.toString()) }
}

private fun textTable(lang: String): Map<String, String>? {
    textTables[lang]?.let { return it }
    val assets = SlitteApp.appContext?.assets
    if (assets == null) {
        Log.w(TAG, "No app context to read texts from")
        return null
    }
    val table = readTable(assets, lang) ?: readTable(assets, FALLBACK_LANG) ?: emptyMap()
    textTables[lang] = table
    return table
}

private fun readTable(assets: AssetManager, lang: String): Map<String, String>? {
    val path = "texts/$lang.json"
    return try {
        val json = JSONObject(assets.open(path).bufferedReader().use { it.readText() })
        json.keys().asSequence().associateWith { json.getString(it) }
    } catch (e: IOException) {
        Log.v(TAG, "No text file $path")
        null
    } catch (e: JSONException) {
        Log.e(TAG, e, "Text file $path unreadable")
        null
    }
}
