/*
 * Opens the URI's output stream, buffers it if needed and writes the export into it, closing it
 * afterwards.
 */
package com.selmerex.signal.data

import android.content.ContentResolver
import android.net.Uri

import com.selmerex.signal.domain.LogExportRadios

import java.io.BufferedOutputStream

/** Writes a complete export of the stored log to the given URI. */
internal suspend fun LogStore.exportToUri(
    resolver: ContentResolver,
    uri: Uri,
    asJsonl: Boolean,
    radios: LogExportRadios,
    onProgress: suspend (processed: Long, total: Long) -> Unit,
) {
    flushWriter()
    // A null stream ends the export with an IllegalStateException.
    val raw = resolver.openOutputStream(uri)
        ?: error("Could not open the selected location")
    // Avoids double-buffering a stream that is already buffered.
    val out = if (raw is BufferedOutputStream) raw else raw.buffered(65536)
    out.use { writeExport(it, asJsonl, radios, onProgress) }
}
