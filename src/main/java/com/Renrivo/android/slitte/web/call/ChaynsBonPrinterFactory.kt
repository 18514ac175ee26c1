package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.IChaynsWebView
import kotlin.reflect.KFunction

/** Receipt-printer calls: the app has no native printer side, so none are registered. */
class ChaynsBonPrinterFactory(webView: IChaynsWebView) : ChaynsCallFactory {
    override fun initFactory(): Map<Int, KFunction<*>> = emptyMap()
}
