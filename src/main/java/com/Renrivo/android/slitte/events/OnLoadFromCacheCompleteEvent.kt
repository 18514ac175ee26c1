/*
 * Event carrying a WebView together with a URL that may be null.
 */
package com.Renrivo.android.slitte.events

import android.webkit.WebView

class OnLoadFromCacheCompleteEvent(val webView: WebView, val url: String?)
