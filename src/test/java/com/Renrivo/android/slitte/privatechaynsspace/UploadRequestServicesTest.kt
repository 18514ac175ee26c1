/*
 * Tests for building the signed-upload-url request and the byte helpers it uses. model() writes a
 * four-byte file under a temporary folder and builds the request for two users with one key; the
 * first test compares the serialized request body with Gson's output of the expected model, and
 * the second checks metadata per file type, the rejection of an unknown extension, Base64 round
 * trips, concatenation and the image check by extension.
 */
package com.Renrivo.android.slitte.privatechaynsspace

import com.Renrivo.android.slitte.privatechaynsspace.models.*
import com.google.gson.Gson
import okio.Buffer
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadRequestServicesTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The file content "1234" makes the size field 4; every user gets the same key and key list.
     */
    private fun model(name: String, thumb: String? = null) = GetSignedUploadUrlRequest.getModel("P", folder.newFile(name)
        .apply { writeText("1234") }, listOf("a"), "k".toByteArray(), thumb?.toByteArray(), arrayListOf(User("U1"), User("U2")))

    @Test
    fun buildsUploadRequest() {
        // The body is written into a Buffer and read back as UTF-8 JSON.
        val json = Buffer().also { model("a.png", "t").toRequestBody().writeTo(it) }.readUtf8()
        // The content type comes from the file extension, and only the thumbnail entry carries
        // true as its third value.
        assertEquals(Gson().toJson(GetSignedUploadUrlRequest(4, User("P"), arrayListOf(ChaynsSpaceMetadata("contentType", "image/png", false),
            ChaynsSpaceMetadata("fileName", "a.png", false), ChaynsSpaceMetadata("sourceApp", "android-standard-release-7.018", false),
            ChaynsSpaceMetadata("previewThumbnail", "t", true)), arrayListOf(UserWithKey(User("U1"), "k", listOf("a")), UserWithKey(User("U2"), "k", listOf("a"))))), json)
    }

    @Test
    fun metadataRulesAndByteHelpers() {
        // Without a thumbnail, only the content type, file name and source app remain.
        assertEquals(listOf("application/pdf", "b.pdf", "android-standard-release-7.018"), model("b.pdf").metadata.map { it.value })
        // An extension with no known content type throws.
        assertThrows(ChaynsSpaceInvalidDataException::class.java) { model("c.qqq") }
        val long = ByteArray(99) { it.toByte() }
        // 99 bytes encode past 76 characters, yet the indexOf check below shows no line break is
        // inserted.
        assertArrayEquals(long, long.toBase64().fromBase64())
        // sum() concatenates in order, so [1,2] and [3] give [1,2,3], and an empty list gives zero
        // bytes; "hi" encodes to "aGk=".
        assertEquals(listOf(listOf<Byte>(1, 2, 3), 0, "aGk=", -1, true, false), listOf(listOf(byteArrayOf(1, 2), byteArrayOf(3)).sum().toList(),
            listOf<ByteArray>().sum().size, String("hi".toByteArray().toBase64()), String(long.toBase64()).indexOf('\n')) + listOf("e.jpg", "e.txt").map { File(it).isImage })
    }
}
