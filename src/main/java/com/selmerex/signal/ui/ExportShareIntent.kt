package com.selmerex.signal.ui

import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import com.selmerex.signal.domain.LogExportKind
import java.io.File

internal suspend fun SignalViewModel.exportShareIntent(): Intent {
    val kind = _logExportKind.value
    val radios = _logExportRadios.value
    // CSV and JSONL differ only in exportBundle's flag; map formats use writeMapExport.
    val file = when (kind) {
        LogExportKind.LOG_CSV -> app.logs.exportBundle(false, radios, ::reportCopy)
        LogExportKind.LOG_JSONL -> app.logs.exportBundle(true, radios, ::reportCopy)
        LogExportKind.GPX, LogExportKind.KML, LogExportKind.WIGLE ->
            writeMapExport(kind, radios)
    }
    // The external copy is best effort; a null dir or failed copy is ignored.
    app.getExternalFilesDir(null)?.let { dir ->
        runCatching { file.copyTo(File(dir, file.name), overwrite = true) }
    }
    // The authority must match the declared FileProvider, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(app, app.packageName + ".files", file)
    return Intent(Intent.ACTION_SEND).apply {
        type = exportMime()
        clipData = ClipData.newRawUri("log-export", uri)
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, exportSubject(kind))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
