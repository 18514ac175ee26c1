package com.Renrivo.android.slitte.events

/** [value] is the keyboard height in px. */
class OnShowKeyboardEvent(val isShowing: Boolean, val value: Int)
