package com.Renrivo.android.slitte.events

/** [response] is handed to the page's file chooser callback as it is. */
class OnFileUploadResultEvent(val response: Any?)
