/*
 * Writes a row, flushes every 16 unflushed rows, counts it, then checks rotation.
 */
package com.selmerex.signal.data

internal suspend fun LogStore.appendRow(row: String): Long {
    val w = ensureWriter()
    w.write(row)

    unflushed++
    if (unflushed >= 16) {
        w.flush()
        unflushed = 0
    }

    lines++
    rotateIfNeeded()
    return lines
}
