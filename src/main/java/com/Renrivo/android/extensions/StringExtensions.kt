/*
 * Provides string helpers for building page URLs. addUrlParams merges query parameters, first
 * removing any existing parameter of the same name through removeUrlParam and then appending the
 * new ones; the placeholder helpers replace or detect tokens in templates.
 */
package com.Renrivo.android.extensions

/**
 * Appends "a=1&b=2" to the URL. A parameter that is already in the query is replaced, so a value
 * added on every reload appears only once. The fragment ("#...") stays at the end.
 */
fun String.addUrlParams(params: String?): String {
    if (params.isNullOrEmpty()) {
        return this
    }
    // A leading ? or & is stripped and empty pieces are dropped, so "?a=1&&b=2" yields [a=1, b=2].
    val newParams = params.trimStart('?', '&').split('&').filter { it.isNotEmpty() }
    if (newParams.isEmpty()) {
        return this
    }

    val hashIndex = indexOf('#')
    val fragment = if (hashIndex >= 0) substring(hashIndex) else ""
    var base = if (hashIndex >= 0) substring(0, hashIndex) else this
    for (param in newParams) {
        // Names match case-insensitively: "x?A=0&c=3" with "a=1" becomes "x?c=3" before appending.
        base = base.removeUrlParam(param.substringBefore('='))
    }

    val separator = when {
        !base.contains('?') -> "?"
        // A query emptied by the removals ends in ?, so no separator is added: "x?a=0" plus "a=1"
        // gives "x?a=1".
        base.endsWith("?") || base.endsWith("&") -> ""
        else -> "&"
    }
    return base + separator + newParams.joinToString("&") + fragment
}

private fun String.removeUrlParam(name: String): String {
    val queryStart = indexOf('?')
    if (queryStart < 0) {
        return this
    }
    val kept = substring(queryStart + 1)
        .split('&')
        .filter { it.isNotEmpty() && !it.substringBefore('=').equals(name, ignoreCase = true) }
    return substring(0, queryStart + 1) + kept.joinToString("&")
}

/** Replaces every occurrence of each key by its value, in the given order. */
fun String.fillPlaceholder(vararg placeholders: Pair<String, String>): String {
    var result = this
    for ((key, value) in placeholders) {
        // Later pairs see the output of earlier ones, so a value that contains a later key is
        // replaced again.
        result = result.replace(key, value)
    }
    return result
}

/** Same as [fillPlaceholder]; values are inserted verbatim, without URL encoding. */
fun String.fillUrlPlaceholder(vararg placeholders: Pair<String, String>): String =
    fillPlaceholder(*placeholders)

/**
 * Matches two hashes, one or more non-hash characters, then two hashes; "####" does not match.
 */
private val placeholderRegex = Regex("##[^#]+##")

/** True if the string holds a `##name##` token. */
fun String.hasPlaceholder(): Boolean = placeholderRegex.containsMatchIn(this)
