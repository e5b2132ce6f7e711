/*
 * Writes the file for the current sit export kind and wraps it in an ACTION_SEND intent. The file
 * is turned into a content URI through the app's FileProvider authority and attached as the stream
 * extra.
 */
package com.selmerex.signal.ui

import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import com.selmerex.signal.domain.SitExport

// Share intent for the current sit export kind.
internal suspend fun SignalViewModel.sitExportIntent(): Intent {
    val kind = _sitExportKind.value
    val (file, label) = writeSitExport(kind)
    val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", file)
    return Intent(Intent.ACTION_SEND).apply {
        type = SitExport.mime(kind)
        // The ClipData lets the read-permission flag cover the attached URI for the receiving app.
        clipData = ClipData.newRawUri("sit-export", uri)
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, SitExport.subject(kind, label))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
