package com.Renrivo.android.slitte.widgets.appwidget

/** A home-screen widget placed by the user and the tapp it shows (kept as JSON). */
data class AppWidgetDetails(
    val appWidgetId: Int = 0,
    val tappId: Int = 0,
    val title: String? = null
)
