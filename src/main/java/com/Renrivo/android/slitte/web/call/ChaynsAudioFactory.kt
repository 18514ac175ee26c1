package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.IChaynsWebView
import kotlin.reflect.KFunction

/** Audio calls: the app has no native audio side reachable by pages, so none are registered. */
class ChaynsAudioFactory(webView: IChaynsWebView) : ChaynsCallFactory {
    override fun initFactory(): Map<Int, KFunction<*>> = emptyMap()
}
