/*
 * Publishes export progress with a "Writing <kind label> · i of n" message.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.LogExportKind

suspend fun publishSitProgress(
    model: SignalViewModel,
    fraction: Float,
    kind: LogExportKind,
    i: Int,
    n: Int,
) {
    model.publishExport(fraction, "Writing ${kind.label} · $i of $n")
}
