package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.IChaynsWebView
import kotlin.reflect.KFunction

/** AR calls: the app has no native AR side, so none are registered. */
class ChaynsARFactory(webView: IChaynsWebView) : ChaynsCallFactory {
    override fun initFactory(): Map<Int, KFunction<*>> = emptyMap()
}
