/*
 * Names must match the page's type string exactly, because lookup uses valueOf.
 */
package com.Renrivo.android.chayns.calls.data

/**
 * Groups of page calls; the page names the group in a call's "type" (default General).
 */
enum class CallTypes {
    General,
    Payment
}
