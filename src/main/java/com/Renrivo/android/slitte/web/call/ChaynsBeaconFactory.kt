package com.Renrivo.android.slitte.web.call

import kotlin.reflect.KFunction

/** Beacon calls: the app has no native beacon side, so none are registered. */
class ChaynsBeaconFactory : ChaynsCallFactory {
    override fun initFactory(): Map<Int, KFunction<*>> = emptyMap()
}
