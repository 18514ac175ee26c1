package com.Renrivo.android.slitte.privatechaynsspace.models

data class User(
    val personId: String
)
