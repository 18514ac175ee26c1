package com.Renrivo.android.slitte.privatechaynsspace

import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceInvalidDataException
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceMetadata
import com.Renrivo.android.slitte.privatechaynsspace.models.GetSignedUploadUrlRequest
import com.Renrivo.android.slitte.privatechaynsspace.models.User
import com.Renrivo.android.slitte.privatechaynsspace.models.UserWithKey
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadRequestServicesTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun model(name: String, thumb: ByteArray? = null) = GetSignedUploadUrlRequest.getModel(
        "P-1", folder.newFile(name).apply { writeBytes(ByteArray(10)) }, listOf("a", "b"), "key".toByteArray(), thumb,
        arrayListOf(User("U-1"), User("U-2"))
    )

    @Test
    fun buildsUploadRequest() {
        val request = model("photo.png", "th".toByteArray())
        assertEquals(10L, request.fileSize)
        assertEquals(User("P-1"), request.receiver)
        assertEquals(
            listOf(
                ChaynsSpaceMetadata("contentType", "image/png", false), ChaynsSpaceMetadata("fileName", "photo.png", false),
                ChaynsSpaceMetadata("sourceApp", "android-standard-release-7.018", false), ChaynsSpaceMetadata("previewThumbnail", "th", true)
            ), request.metadata
        )
        assertEquals(listOf(UserWithKey(User("U-1"), "key", listOf("a", "b")), UserWithKey(User("U-2"), "key", listOf("a", "b"))), request.users)
        val body = JSONObject(Buffer().also { request.toRequestBody().writeTo(it) }.readUtf8())
        assertEquals("U-2", body.getJSONArray("users").getJSONObject(1).getJSONObject("userId").getString("personId"))
        assertEquals(true, body.getJSONArray("metadata").getJSONObject(3).getBoolean("intern"))
    }

    @Test
    fun metadataRulesAndByteHelpers() {
        assertEquals(listOf("contentType", "fileName", "sourceApp"), model("doc.pdf").metadata.map { it.key })
        assertEquals("application/pdf", model("a.pdf").metadata[0].value)
        assertThrows(ChaynsSpaceInvalidDataException::class.java) { model("data.qqq") }
        assertThrows(ChaynsSpaceInvalidDataException::class.java) { model("noextension") }

        assertArrayEquals(byteArrayOf(1, 2, 3), listOf(byteArrayOf(1, 2), byteArrayOf(), byteArrayOf(3)).sum())
        assertEquals(0, emptyList<ByteArray>().sum().size)
        val long = ByteArray(100) { it.toByte() }
        assertFalse(String(long.toBase64()).contains("\n"))
        assertEquals("aGk=", String("hi".toByteArray().toBase64()))
        assertArrayEquals(long, long.toBase64().fromBase64())
        assertTrue(folder.newFile("b.jpg").isImage)
        assertFalse(folder.newFile("b.txt").isImage)
        assertFalse(folder.newFile("b").isImage)
    }
}
