/*
 * Writes the selected export to a document URI chosen by the caller, taking the kind and radios
 * from view-model state. CSV and JSONL go through the log store, where the boolean picks JSONL and
 * progress goes to that format's reporter. GPX, KML and WiGLE are first built as whole map text.
 */
package com.selmerex.signal.ui

import android.net.Uri
import com.selmerex.signal.data.exportToUri
import com.selmerex.signal.domain.LogExportKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Write the active export kind to a SAF document (CSV/JSONL via the log store; GPX/KML/WiGLE as built map text). */
internal suspend fun SignalViewModel.saveToUri(uri: Uri) {
    val kind = _logExportKind.value
    val radios = _logExportRadios.value
    when (kind) {
        LogExportKind.LOG_CSV -> app.logs.exportToUri(app.contentResolver, uri, false, radios) { done, total -> reportCsvCopy(done, total) }
        LogExportKind.LOG_JSONL -> app.logs.exportToUri(app.contentResolver, uri, true, radios) { done, total -> reportJsonlCopy(done, total) }
        LogExportKind.GPX, LogExportKind.KML, LogExportKind.WIGLE -> {
            val text = mapExportText(kind, radios)
            // The "wt" mode truncates an existing document before writing. A null stream from the
            // resolver is raised as an IOException.
            withContext(Dispatchers.IO) { publishExport(1f, "Writing file\u2026"); app.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) } ?: throw java.io.IOException("Could not open destination.") }
        }
    }
}
