package com.selmerex.signal.ui

import com.selmerex.signal.data.DebriefPdf
import com.selmerex.signal.data.PathTiles
import com.selmerex.signal.domain.DebriefDoc
import java.io.File
import kotlinx.coroutines.runBlocking

/** Render the sit compare PDF to the share file, reporting progress from the renderer's callback. */
internal suspend fun SignalViewModel.writeSitComparePdf(doc: DebriefDoc, file: File, tiles: List<PathTiles.Tile>, extraTiles: List<List<PathTiles.Tile>>) {
    // Renderer progress f (0..1) maps to 0.38–0.93 overall, e.g. 0.5 gives 0.655; runBlocking lets
    // the callback call publishExport.
    DebriefPdf.write(doc, file, tiles, extraTiles) { f -> runBlocking { publishExport(0.38f + f * 0.55f, "Writing sit compare PDF…") } }
}
