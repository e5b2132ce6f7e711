/*
 * Shows the signature candidates held in vm.candidates and lets the user pick one. On first
 * composition it starts the analysis only when none has run, then follows the flow as it reports
 * progress, an error or items. The list below the status line is always composed from ui.items, so
 * any items held are shown beside a status line. Picking a row hands the candidate to onPick; in
 * demo mode the example MACs are masked before display.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.domain.SignatureCandidate
import com.selmerex.signal.ui.SignalViewModel

/**
 * Signature candidates found in the log (vm.startSignatureCandidates, begun on opening when no
 * analysis has run); picking one starts a new signature from it. Privacy mode masks the example MACs.
 */
@Composable
fun CandidatesScreen(vm: SignalViewModel, demoMode: Boolean, onBack: () -> Unit, onPick: (SignatureCandidate) -> Unit) {
    val ui by vm.candidates.collectAsState()
    // Keyed on vm, so it runs once per view model rather than on each recomposition, and the ran
    // check keeps a finished analysis from starting again when the screen is reopened.
    LaunchedEffect(vm) { if (!vm.candidates.value.ran) vm.startSignatureCandidates() }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Signature candidates", style = MaterialTheme.typography.titleLarge)
        }
        when {
            // The branches are checked in order: running wins over an error, and the empty message
            // shows only when the run is neither going nor failed; with items and no error no
            // status line is shown.
            ui.running -> {
                LinearProgressIndicator(progress = { ui.progress }, modifier = Modifier.fillMaxWidth().padding(16.dp))
                Text("Reading the log…", Modifier.padding(horizontal = 16.dp))
            }
            ui.error != null -> Text("Could not read the log: ${ui.error}", Modifier.padding(16.dp))
            ui.items.isEmpty() -> Text("No candidates: the log holds no unnamed family of two or more radios.", Modifier.padding(16.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(ui.items) { c ->
                Column(Modifier.fillMaxWidth().clickable { onPick(c) }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(c.label, style = MaterialTheme.typography.bodyLarge)
                    Text("${c.count} radios · ${ruleKindLabel(c.rule.kind)} ${c.rule.value}", style = MaterialTheme.typography.bodySmall)
                    // Only the MACs are masked; the names are joined unchanged, names first and
                    // then MACs, separated by middle dots.
                    val macs = c.macs.map { if (demoMode) MacUtil.mask(it) else it }
                    Text((c.names + macs).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
