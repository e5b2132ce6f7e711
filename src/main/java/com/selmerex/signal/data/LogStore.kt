package com.selmerex.signal.data

import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.LogExportRadios
import com.selmerex.signal.domain.LogReplay
import com.selmerex.signal.domain.LogRow
import com.selmerex.signal.domain.Sighting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.FilterWriter
import java.io.OutputStream
import java.io.Writer
import java.util.concurrent.atomic.AtomicLong

/**
 * The scan log: JSON lines ([LogReplay]) appended to parts `log-0001.jsonl`, `log-0002.jsonl`, … in
 * [dir]; a part is closed once it reaches [rotateKb] KiB and the next row starts a new one.
 * [lines] counts the rows of every part; [generation] goes up each time the log is cleared.
 */
class LogStore(val dir: File, private val rotateKb: () -> Int) {

    /** Rows in the log. */
    @Volatile var lines: Long = 0L
        internal set

    /** Bumped by [clearStore], so readers know the log they read is gone. */
    val generation = AtomicLong()

    /** Number of the part rows go to. */
    internal var index: Int = 0
    internal var unflushed: Int = 0
    private var writer: CountingWriter? = null

    /** Appends are done one at a time, in order, off the main thread. */
    private val io = Dispatchers.IO.limitedParallelism(1)

    init {
        val parts = logParts()
        index = parts.maxOfOrNull { partIndex(it) } ?: 0
        lines = parts.sumOf { f -> f.useLines { s -> s.count { it.isNotBlank() && it != LogReplay.CSV_HEADER }.toLong() } }
    }

    /** Appends one row for each radio of [heard], heard at [at] with [fix] (when location tagging is on). */
    suspend fun append(heard: List<Sighting>, at: Long, fix: GpsSample?) = withContext(io) {
        for (s in heard) {
            val row = LogRow(at, s.kind, s.mac, s.rssi, s.name, s.vendor, fix?.lat, fix?.lon, s.manufacturerId, s.serviceUuids, s.channel)
            appendRow(LogReplay.jsonl(row) + "\n")
        }
    }

    /** The log's parts, oldest first. */
    internal fun logParts(): List<File> =
        dir.listFiles { f -> PART.matches(f.name) }.orEmpty().sortedBy { partIndex(it) }

    /** The writer of the current part, opening it when needed. */
    @Synchronized
    internal fun ensureWriter(): Writer {
        writer?.let { return it }
        dir.mkdirs()
        if (index == 0) index = 1
        val f = File(dir, "log-%04d.jsonl".format(index))
        val w = CountingWriter(FileOutputStream(f, true).bufferedWriter(), f.length())
        writer = w
        return w
    }

    /** Closes the current part once it has reached the rotate size; the next row opens the next part. */
    @Synchronized
    internal fun rotateIfNeeded() {
        val w = writer ?: return
        if (w.size < rotateKb() * 1024L) return
        closeWriter()
        index++
    }

    @Synchronized
    internal fun flushWriter() {
        writer?.flush()
        unflushed = 0
    }

    @Synchronized
    internal fun closeWriter() {
        runCatching { writer?.close() }
        writer = null
        unflushed = 0
    }

    internal fun exportExtension(asJsonl: Boolean): String = if (asJsonl) "jsonl" else "csv"

    /**
     * Writes the rows of every part for [radios] to [out] as CSV (with its header) or JSONL,
     * reporting (characters read, total) about every 48 KiB. Returns the rows written.
     */
    internal suspend fun writeExport(
        out: OutputStream,
        asJsonl: Boolean,
        radios: LogExportRadios,
        onProgress: suspend (processed: Long, total: Long) -> Unit,
    ): Long {
        val parts = logParts()
        val total = parts.sumOf { it.length() }.coerceAtLeast(1L)
        var read = 0L
        var lastProgress = 0L
        var written = 0L
        val w = out.bufferedWriter()
        if (!asJsonl) w.write(LogReplay.CSV_HEADER + "\n")
        onProgress(0L, total)
        for (f in parts) {
            val isJsonl = f.name.endsWith(".jsonl") || f.name.endsWith(".json")
            f.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    read += line.length + 1
                    val row = LogReplay.parse(line, isJsonl)
                    if (row != null && radios.includes(row.kind)) {
                        w.write((if (asJsonl) LogReplay.jsonl(row) else LogReplay.csv(row)) + "\n")
                        written++
                    }
                    if (read - lastProgress >= 49152L) {
                        lastProgress = read
                        onProgress(read.coerceAtMost(total), total)
                    }
                }
            }
        }
        w.flush()
        onProgress(total, total)
        return written
    }

    private fun partIndex(f: File): Int = PART.matchEntire(f.name)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /** A writer that counts the characters written to its part, starting from the part's size. */
    private class CountingWriter(out: Writer, var size: Long) : FilterWriter(out) {
        override fun write(c: Int) { super.write(c); size++ }
        override fun write(cbuf: CharArray, off: Int, len: Int) { super.write(cbuf, off, len); size += len }
        override fun write(str: String, off: Int, len: Int) { super.write(str, off, len); size += len }
    }

    private companion object {
        val PART = Regex("""log-(\d+)\.(csv|jsonl|json)""")
    }
}
