/*
 * Lets Coil load images straight from a ByteArray: key names the bytes by the MD5 hex of their
 * content, and fetch wraps them in an Okio Buffer reported as read from memory.
 */
package com.Renrivo.android.slitte.util

import coil.bitmap.BitmapPool
import coil.decode.DataSource
import coil.decode.Options
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.size.Size
import okio.Buffer
import okio.ByteString.Companion.toByteString

/** Lets the image loader decode images held in memory as a ByteArray. */
class ByteArrayFetcher : Fetcher<ByteArray> {

    /** Content hash, so equal bytes share a memory-cache entry. */
    override fun key(data: ByteArray): String = data.toByteString().md5().hex()

    override suspend fun fetch(pool: BitmapPool, data: ByteArray, size: Size, options: Options): FetchResult {
        // No MIME type is given, so decoding goes by the bytes alone.
        return SourceResult(
            source = Buffer().write(data),
            mimeType = null,
            dataSource = DataSource.MEMORY
        )
    }
}
