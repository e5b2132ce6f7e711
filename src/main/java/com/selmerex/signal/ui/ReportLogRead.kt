/*
 * Reports log reading as the 0.05–0.45 part of export progress.
 */
package com.selmerex.signal.ui

internal suspend fun SignalViewModel.reportLogRead(read: Long, size: Long) {
    // Coercing size to at least 1 avoids dividing by zero on an empty log.
    publishExport(
        0.05f + 0.4f * read / size.toFloat().coerceAtLeast(1f),
        "Reading log · ${read / 1024} KB of ${size / 1024} KB",
    )
}
