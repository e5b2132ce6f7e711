/*
 * Writes the debrief PDF with path and cluster tiles; for t from 0 to 1, progress spans 0.40 to
 * 0.95.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.data.DebriefPdf
import com.selmerex.signal.data.PathTiles
import com.selmerex.signal.domain.DebriefDoc
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * runBlocking lets the non-suspending callback call the suspend publishExport, blocking the writer
 * until each update is published.
 */
internal fun SignalViewModel.writeFieldDebriefPdf(
    doc: DebriefDoc,
    file: File,
    pathTiles: List<PathTiles.Tile>,
    clusterTiles: List<List<PathTiles.Tile>>,
) = DebriefPdf.write(doc, file, pathTiles, clusterTiles) { t ->
    runBlocking { publishExport(0.40f + t * 0.55f, "Writing debrief PDF…") }
}
