/*
 * Builds a sit export body from the window's devices, radios, labels, notes, alert keys and
 * fleets. LOG_CSV selects SitExport.csv, and every other kind selects SitExport.jsonl.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.LogExportKind
import com.selmerex.signal.domain.LogExportRadios
import com.selmerex.signal.domain.SitExport

suspend fun sitExportBody(
    kind: LogExportKind,
    win: SignalViewModel.SitExportWindow,
    radios: LogExportRadios,
    labels: Map<String, String>,
    notes: Map<String, String>,
    alertKeys: Set<String>,
    fleets: List<Fleet>,
): String = if (kind == LogExportKind.LOG_CSV) {
    SitExport.csv(win.devices, radios, labels, notes, alertKeys, fleets)
} else {
    SitExport.jsonl(win.devices, radios, labels, notes, alertKeys, fleets)
}
