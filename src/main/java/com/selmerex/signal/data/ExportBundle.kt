package com.selmerex.signal.data

import com.selmerex.signal.domain.LogExportRadios

import java.io.File

/** Writes a complete export of the stored log to a new file in [dir]. */
internal suspend fun LogStore.exportBundle(
    asJsonl: Boolean,
    radios: LogExportRadios,
    onProgress: suspend (processed: Long, total: Long) -> Unit,
): File {
    // Flush first so rows still held in the writer's buffer reach the export.
    flushWriter()
    val out = File(dir, "selmerex-signal-export-${System.currentTimeMillis()}.${exportExtension(asJsonl)}")
    // use closes the file even if writing the export fails.
    out.outputStream().buffered(65536).use { writeExport(it, asJsonl, radios, onProgress) }
    return out
}
