/*
 * Builds the export text for the currently selected export kind and writes it to the chosen URI on
 * the IO dispatcher.
 */
package com.selmerex.signal.ui

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SignalViewModel.startSitSaveToUri(uri: Uri) {
    val kind = _sitExportKind.value
    val text = sitExportText(kind)
    withContext(Dispatchers.IO) { writeSitText(app, uri, text) }
}
