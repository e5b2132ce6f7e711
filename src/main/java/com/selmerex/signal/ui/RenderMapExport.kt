/*
 * Renders pins into the chosen geo format, reporting progress through the export status display
 * and passing watchlist bookmark labels as nicknames.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.BuildConfig
import com.selmerex.signal.domain.GeoExport
import com.selmerex.signal.domain.LogExportKind
import com.selmerex.signal.domain.LogRadio
import com.selmerex.signal.domain.RadioBookmarks
import kotlinx.coroutines.runBlocking

internal fun SignalViewModel.renderMapExport(fmt: GeoExport.Format, pins: List<LogRadio>, info: String, kind: LogExportKind): String =
    GeoExport.render(fmt, pins, emptyMap(), BuildConfig.VERSION_NAME, info, onProgress = { done, total ->
        if (total > 0 && (done == total || done % 250 == 0)) runBlocking {
            // Maps done/total into 0.5–0.95, e.g. 500 of 1000 gives 0.725.
            publishMapProgress(0.5f + 0.45f * done / total, kind, done, total)
        }
    }, nicknames = RadioBookmarks.labels(app.config.watchlist))
