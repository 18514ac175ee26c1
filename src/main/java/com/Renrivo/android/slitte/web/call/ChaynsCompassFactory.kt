package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.IChaynsWebView
import kotlin.reflect.KFunction

/** Compass calls: the app has no native compass side, so none are registered. */
class ChaynsCompassFactory(webView: IChaynsWebView) : ChaynsCallFactory {
    override fun initFactory(): Map<Int, KFunction<*>> = emptyMap()
}
