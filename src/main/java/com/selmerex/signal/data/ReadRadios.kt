/*
 * Replays every log part line by line into radios keyed by string, reporting approximate progress.
 */
package com.selmerex.signal.data

import com.selmerex.signal.domain.LogRadio
import com.selmerex.signal.domain.LogReplay

import java.io.BufferedReader
import java.io.InputStreamReader

/** Reads the full stored log and replays it into radios. */
internal suspend fun LogStore.readRadios(
    onProgress: suspend (readBytes: Long, totalBytes: Long) -> Unit,
): List<LogRadio> {
    flushWriter()
    val parts = logParts()
    // At least 1 so an empty log still gives a nonzero total.
    val totalBytes = parts.sumOf { it.length() }.coerceAtLeast(1L)
    var readBytes = 0L
    var lastProgress = 0L
    val radios = linkedMapOf<String, LogRadio>()
    onProgress(0L, totalBytes)
    for (f in parts) {
        if (!f.exists() || f.length() == 0L) continue
        // Names ending in .jsonl or .json replay as JSON lines; any other name passes false.
        val isJsonl = f.name.endsWith(".jsonl") || f.name.endsWith(".json")
        BufferedReader(InputStreamReader(f.inputStream(), Charsets.UTF_8), 8192).useLines { lines ->
            lines.forEach { line ->
                readBytes += line.length + 1
                LogReplay.ingest(sequenceOf(line), isJsonl, radios)
                // Report progress roughly every 48 KiB of input
                if (readBytes - lastProgress >= 49152L) {
                    lastProgress = readBytes
                    // readBytes counts characters plus a newline, not bytes, so it is capped at
                    // totalBytes.
                    onProgress(readBytes.coerceAtMost(totalBytes), totalBytes)
                }
            }
        }
    }
    // Forces a final full report even when the last step fell under 48 KiB.
    onProgress(totalBytes, totalBytes)
    return radios.values.toList()
}
