/*
 * Renders radio pins in the chosen GeoExport format, along with the window's path, labels and
 * notes, and forwards render progress to the view model.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.BuildConfig
import com.selmerex.signal.domain.GeoExport
import com.selmerex.signal.domain.LogExportKind
import com.selmerex.signal.domain.LogRadio

import kotlinx.coroutines.runBlocking

suspend fun renderSitExport(
    win: SignalViewModel.SitExportWindow,
    fmt: GeoExport.Format,
    pins: List<LogRadio>,
    info: String,
    labels: Map<String, String>,
    notes: Map<String, String>,
    model: SignalViewModel,
    kind: LogExportKind,
) = GeoExport.render(
    fmt,
    pins,
    emptyMap(),
    BuildConfig.VERSION_NAME,
    info,
    { i, n ->
        // Rendering fills the 50%..95% part of the progress bar, updated every 250 items and at the end.
        if (n > 0 && (i == n || i % 250 == 0)) {
            // runBlocking lets this non-suspending callback call the suspending publish. It blocks
            // the rendering thread until the publish returns.
            runBlocking {
                // For example, with n = 1000 and i = 500 this gives 0.50 + 500 * 0.45 / 1000 =
                // 0.725. When i == n it gives 0.95.
                val f = 0.50f + (i * 0.45f / n)
                publishSitProgress(model, f, kind, i, n)
            }
        }
    },
    labels,
    notes,
    win.path,
)
