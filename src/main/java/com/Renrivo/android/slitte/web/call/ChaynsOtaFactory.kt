package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.IChaynsWebView
import kotlin.reflect.KFunction

/** Over-the-air update calls: the app has no native side for them, so none are registered. */
class ChaynsOtaFactory(webView: IChaynsWebView) : ChaynsCallFactory {
    override fun initFactory(): Map<Int, KFunction<*>> = emptyMap()
}
