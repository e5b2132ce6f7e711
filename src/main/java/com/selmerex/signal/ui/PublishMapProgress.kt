/*
 * Turns a map export's item counts into a status line for the shared export progress display.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.LogExportKind

internal suspend fun SignalViewModel.publishMapProgress(pct: Float, kind: LogExportKind, done: Int, total: Int) {
    publishExport(
        pct,
        "Writing ${kind.label} · $done of $total",
    )
}
