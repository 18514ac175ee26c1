package com.Renrivo.android.slitte.privatechaynsspace.models

/** One metadata entry of an upload; [intern] entries are not shown to other users. */
data class ChaynsSpaceMetadata(
    val key: String,
    val value: String,
    val intern: Boolean
)
