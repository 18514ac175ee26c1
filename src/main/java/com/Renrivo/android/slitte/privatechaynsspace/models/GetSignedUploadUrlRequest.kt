package com.Renrivo.android.slitte.privatechaynsspace.models

/** Body of the request for a signed upload URL of the private space (serialized with Gson). */
data class GetSignedUploadUrlRequest(
    val fileSize: Long,
    val receiver: User,
    val metadata: ArrayList<ChaynsSpaceMetadata>,
    val users: ArrayList<UserWithKey>
) {
    companion object
}
