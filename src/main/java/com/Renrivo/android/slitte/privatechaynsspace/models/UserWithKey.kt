package com.Renrivo.android.slitte.privatechaynsspace.models

/** A user who may read the file, with the file key encrypted for that user. */
data class UserWithKey(
    val userId: User,
    val encryptedKey: String,
    val path: List<String>?
)
