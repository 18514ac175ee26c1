package com.Renrivo.android.slitte.events

/** Posted on a back press so that an open web dialog can close itself. */
class OnBackPressedEvent
