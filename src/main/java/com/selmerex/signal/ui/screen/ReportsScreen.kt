/*
 * Builds the Reports tab as a single vertically scrolling column. Export progress and the three
 * export choices come from view-model StateFlows, and the sit data comes from the passed UI state.
 * Most buttons call view-model methods directly, while the two Save actions go out through the
 * caller's callbacks; the export buttons all turn off while the caller's active flag is set.
 * Renaming a sit uses two local states: a sit id, which opens the dialog while it is non-null, and
 * the text draft the dialog edits. The path section fetches map tiles in the background, keyed on
 * the trace's bounds, and draws tiles, trace and radio dots on a square canvas.
 */
package com.selmerex.signal.ui.screen

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selmerex.signal.data.PathTiles
import com.selmerex.signal.domain.DebriefDoc
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.LogExportKind
import com.selmerex.signal.domain.LogExportRadios
import com.selmerex.signal.domain.SitPathPlot
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel

/**
 * The Reports tab: the log export (format, radios, share or save), sits (start, stop, rename,
 * pick, export, compare), the field debrief (PDF or AI text), the sit's path with its radios, and
 * the way to signature candidates. [active] greys out the export buttons while one runs.
 */
@Composable
fun ReportsScreen(
    state: SignalUi,
    vm: SignalViewModel,
    active: Boolean,
    onExport: () -> Unit,
    onSitExport: () -> Unit,
    onCandidates: () -> Unit,
    onOpenPath: (String) -> Unit,
) {
    // export supplies the active flag, the fraction and the message for the progress block at the
    // top.
    val export by vm.export.collectAsStateWithLifecycle()
    // logKind and sitKind are separate selections drawn from the same LogExportKind entries, so
    // the log and the sit can be exported in different formats.
    val logKind by vm._logExportKind.collectAsStateWithLifecycle()
    val logRadios by vm._logExportRadios.collectAsStateWithLifecycle()
    val sitKind by vm._sitExportKind.collectAsStateWithLifecycle()
    val sit = state.sit
    // renameSitId also serves as the dialog's open flag: null means no dialog is shown.
    val renameSitId = remember { mutableStateOf<String?>(null) }
    val renameDraft = remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (export.active) {
            // The fraction drives the bar; the message says which step runs, e.g. "Writing GPX · 250 of 1000".
            LinearProgressIndicator(progress = { export.fraction }, modifier = Modifier.fillMaxWidth())
            Text(export.message, style = MaterialTheme.typography.bodySmall)
        }

        Text("Log", style = MaterialTheme.typography.titleMedium)
        Text("Format", style = MaterialTheme.typography.labelMedium)
        // A chip shows as selected when its kind equals the collected value. A tap only sets the
        // kind in the view model, and the chip changes once the flow emits the new value.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            LogExportKind.entries.forEach { k ->
                FilterChip(selected = k == logKind, onClick = { vm.setLogExportKind(k) }, label = { Text(k.label) })
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            LogExportRadios.entries.forEach { r ->
                FilterChip(selected = r == logRadios, onClick = { vm.setLogExportRadios(r) }, label = { Text(radiosLabel(r)) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons are gated on active, which the caller passes in, not on export.active.
            // Share goes through the view model and Save through onExport.
            Button(onClick = vm::shareExport, enabled = !active) { Text("Share") }
            OutlinedButton(onClick = onExport, enabled = !active) { Text("Save") }
        }
        TextButton(onClick = vm::clearLog, enabled = !active) { Text("Reset / clear log") }

        Text("Sits", style = MaterialTheme.typography.titleMedium)
        // sit.open is copied into a local val so that the smart cast to non-null holds inside this
        // branch and its lambdas.
        val open = sit.open
        if (open != null) {
            Text("Recording \"${open.name}\"", style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = vm::closeSit) { Text("Stop sit") }
                // The draft is filled before the id is set, so the dialog opens already showing
                // the current name.
                TextButton(onClick = { renameDraft.value = open.name; renameSitId.value = open.id }) { Text("Rename") }
            }
        } else {
            Button(onClick = vm::openSit) { Text("Start sit") }
        }
        // Each saved sit shows its Wi-Fi plus BLE radio count and its path truncated to whole
        // metres; for example, pathM 152.9 shows as 152 m. Tapping the text opens the rename
        // dialog for that sit.
        sit.saved.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // pickSit receives only the id, so the checkbox works as a toggle and ignores the
                // checked value it is handed.
                Checkbox(checked = s.id in sit.picked, onCheckedChange = { vm.pickSit(s.id) })
                Text(
                    "${s.name} · ${s.wifi + s.ble} radios · ${s.pathM.toInt()} m",
                    Modifier.weight(1f).clickable { renameDraft.value = s.name; renameSitId.value = s.id },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            LogExportKind.entries.forEach { k ->
                FilterChip(selected = k == sitKind, onClick = { vm.setSitExportKind(k) }, label = { Text(k.label) })
            }
        }
        // A sit export needs either an open sit or at least one saved sit.
        val hasSit = open != null || sit.saved.isNotEmpty()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = vm::shareSitExport, enabled = !active && hasSit) { Text("Share sit") }
            OutlinedButton(onClick = onSitExport, enabled = !active && hasSit) { Text("Save sit") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Compare needs exactly two picked sits. With one or three picked, both compare
            // buttons stay disabled.
            OutlinedButton(onClick = vm::compareSits, enabled = !active && sit.picked.size == 2) { Text("Compare PDF") }
            OutlinedButton(onClick = vm::shareSitCompareAi, enabled = !active && sit.picked.size == 2) { Text("Compare for AI") }
        }

        Text("Debrief", style = MaterialTheme.typography.titleMedium)
        Text(
            "Covers the first picked sit, else the open one, else this session.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = vm::writeFieldDebrief, enabled = !active) { Text("Field debrief PDF") }
            OutlinedButton(onClick = vm::shareAiDebrief, enabled = !active) { Text("AI Export") }
        }

        Text("Path", style = MaterialTheme.typography.titleMedium)
        // The hint shows only when both the path and the dots are empty. Either one alone is
        // enough to draw the plot.
        if (sit.path.isEmpty() && sit.dots.isEmpty()) {
            Text("No located hears in the sit shown yet.", style = MaterialTheme.typography.bodySmall)
        } else {
            // The debrief's map tiles under the trace, with online lookups on outside privacy mode;
            // fetched again only when the frame's bounds change, not on every hear.
            val frame = SitPathPlot.Frame.of(sit.path, sit.dots)
            // The four edges act as the produceState key, so a new frame with the same bounds
            // keeps the tiles already fetched.
            val bounds = listOf(frame.north, frame.south, frame.west, frame.east)
            // Tiles are also fetched again when onlineLookup or demoMode changes. Until the first
            // fetch returns, the plot is drawn without tiles. The DebriefDoc carries only the path
            // and dots into mapTiles, and only the first element of the result is used.
            val tiles by produceState(emptyList<PathTiles.Tile>(), bounds, state.settings.onlineLookup, state.settings.demoMode) {
                value = vm.mapTiles(DebriefDoc("", "", emptyList(), sit.path, sit.dots), state.settings).first
            }
            PathPlot(sit.path, sit.dots, tiles)
            // Only the first 20 dots are listed. Dots with extraAttention above zero use the error
            // colour, and tapping one passes its key to onOpenPath.
            sit.dots.take(20).forEach { d ->
                Text(
                    "${d.label} · ${d.rssi} dBm",
                    Modifier.fillMaxWidth().clickable { onOpenPath(d.key) }.padding(vertical = 4.dp),
                    color = if (d.extraAttention > 0) MaterialTheme.colorScheme.error else Color.Unspecified,
                )
            }
        }

        Text("Signatures", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = onCandidates) { Text("Find signature candidates") }
    }

    // Both dismiss paths only clear the id. The old draft stays in place until the next Rename
    // overwrites it.
    val renaming = renameSitId.value
    if (renaming != null) {
        AlertDialog(
            onDismissRequest = { renameSitId.value = null },
            title = { Text("Rename sit") },
            text = { OutlinedTextField(renameDraft.value, { renameDraft.value = it }, singleLine = true) },
            confirmButton = { RenameSitButtonContent(vm, renaming, renameSitId, renameDraft)() },
            dismissButton = { TextButton(onClick = { renameSitId.value = null }) { Text("Cancel") } },
        )
    }
}

/**
 * The when has no else branch, so a new LogExportRadios entry will not compile until it gets a
 * label here.
 */
private fun radiosLabel(r: LogExportRadios): String = when (r) {
    LogExportRadios.ALL -> "All radios"
    LogExportRadios.WIFI -> "Wi-Fi only"
    LogExportRadios.BLE -> "BLE only"
}

/** The operator path north-up over the map [tiles], if any, with the radios' dots; attention dots in red, drawn last. */
@Composable
private fun PathPlot(path: List<GpsSample>, dots: List<SitPathPlot.Dot>, tiles: List<PathTiles.Tile>) {
    // Theme colours are read here because MaterialTheme is only readable in composition, not
    // inside the Canvas draw lambda.
    val line = MaterialTheme.colorScheme.primary
    val dot = MaterialTheme.colorScheme.onSurfaceVariant
    val alert = MaterialTheme.colorScheme.error
    // Tiles are decoded only when the tiles list changes. A tile whose PNG fails to decode makes
    // decodeByteArray return null and is dropped.
    val images = remember(tiles) { tiles.mapNotNull { t -> BitmapFactory.decodeByteArray(t.png, 0, t.png.size)?.let { t to it.asImageBitmap() } } }
    Canvas(Modifier.fillMaxWidth().aspectRatio(1f).clipToBounds()) {
        // The frame is rebuilt from the same path and dots the caller used, so the tiles, trace
        // and dots all share one projection.
        val frame = SitPathPlot.Frame.of(path, dots)
        // frame.x and frame.y are scaled by the canvas size, and y is flipped so that north is up.
        // For example, x 0.25 and y 0.75 on a 400 px canvas lands at (100, 100).
        fun at(lat: Double, lon: Double) = Offset(frame.x(lon) * size.width, (1f - frame.y(lat)) * size.height)
        images.forEach { (t, img) ->
            val (nw, se) = at(t.north, t.west).round() to at(t.south, t.east).round()
            drawImage(img, dstOffset = nw, dstSize = IntSize(se.x - nw.x, se.y - nw.y))
        }
        // A trace needs at least two samples; a single sample draws no line.
        if (path.size > 1) {
            val p = Path()
            path.forEachIndexed { i, s -> at(s.lat, s.lon).let { if (i == 0) p.moveTo(it.x, it.y) else p.lineTo(it.x, it.y) } }
            drawPath(p, line, style = Stroke(width = 3f))
        }
        // Drawing in reverse order puts the list's first dots on top of the later ones.
        dots.asReversed().forEach { d -> drawCircle(if (d.extraAttention > 0) alert else dot, 6f, at(d.lat, d.lon)) }
    }
}
