/*
 * Builds the JSON request used to get a signed upload URL for a file, plus byte-array and file
 * helpers. getModel looks up a MIME type from the file extension and attaches content type, file
 * name and source-app metadata. It gives every listed user the same encrypted file key and path,
 * and toRequestBody then serializes the result with Gson. The other helpers join byte arrays,
 * convert to and from Base64 without line wraps, and detect image files by MIME type.
 */
package com.Renrivo.android.slitte.privatechaynsspace

import android.util.Base64
import android.webkit.MimeTypeMap

import com.Renrivo.android.slitte.BuildConfig
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceInvalidDataException
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceMetadata
import com.Renrivo.android.slitte.privatechaynsspace.models.GetSignedUploadUrlRequest
import com.Renrivo.android.slitte.privatechaynsspace.models.User
import com.Renrivo.android.slitte.privatechaynsspace.models.UserWithKey
import com.google.gson.Gson

import java.io.File

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

fun GetSignedUploadUrlRequest.Companion.getModel(
    personId: String,
    file: File,
    path: List<String>?,
    encryptedFileKey: ByteArray,
    previewThumbnail: ByteArray? = null,
    users: ArrayList<User>
): GetSignedUploadUrlRequest {
    // Throws instead of sending an unknown type, so files with no extension or an unregistered one
    // cannot produce a request.
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        ?: throw ChaynsSpaceInvalidDataException("getModel: mime type for file extension is null")

    // Each UserWithKey holds the same key bytes, turned into text with the platform default
    // charset, and the same path.
    val request = GetSignedUploadUrlRequest(
        fileSize = file.length(),
        receiver = User(personId),
        metadata = arrayListOf(
            ChaynsSpaceMetadata(
                key = "contentType",
                value = mimeType,
                intern = false
            ),
            ChaynsSpaceMetadata(
                key = "fileName",
                value = file.name,
                intern = false
            ),
            ChaynsSpaceMetadata(
                key = "sourceApp",
                value = "android-standard-${BuildConfig.BUILD_TYPE}-${BuildConfig.VERSION_NAME}",
                intern = false
            )
        ),
        users = ArrayList(
            users.map { user ->
                UserWithKey(
                    userId = user,
                    encryptedKey = String(encryptedFileKey),
                    path = path
                )
            }
        )
    )

    // The thumbnail is the only metadata marked intern, and it is appended to the already-built
    // mutable list.
    if (previewThumbnail != null) {
        request.metadata.add(
            ChaynsSpaceMetadata(
                key = "previewThumbnail",
                value = String(previewThumbnail),
                intern = true
            )
        )
    }

    return request
}

fun GetSignedUploadUrlRequest.toRequestBody(): RequestBody =
    Gson().toJson(this).toRequestBody()

fun List<ByteArray>.sum(): ByteArray {
    // Allocates the total length first; for arrays of sizes 3 and 2 the result has 5 bytes, and
    // the second array is copied at offset 3.
    val result = ByteArray(this.sumBy { it.size })
    var offset = 0
    this.forEach {
        System.arraycopy(it, 0, result, offset, it.size)
        offset += it.size
    }
    return result
}

fun ByteArray.toBase64(): ByteArray = Base64.encode(this, Base64.NO_WRAP)

fun ByteArray.fromBase64(flags: Int = Base64.NO_WRAP): ByteArray = Base64.decode(this, flags)

val File.isImage: Boolean
    get() {
        val mediaType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(this.extension)
        // Compares the part before the slash, so "image/png" gives true, while an unknown
        // extension gives null and therefore false.
        return mediaType?.split("/")?.get(0) == "image"
    }
