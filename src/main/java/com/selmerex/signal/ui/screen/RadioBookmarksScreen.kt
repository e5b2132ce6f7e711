/*
 * Lists the bookmarked radios by matching each saved watch target in the config against the live
 * device list by key, to show whether it is heard now. Both sources are StateFlows collected with
 * lifecycle awareness, so the screen recomposes whenever the config or the sightings change. Each
 * row keeps a local notes draft, compares it with the stored notes to enable Save, and sends it to
 * the view model. When a save writes new notes into the config, the row's remembered draft is
 * reset from them.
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.WatchTarget
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel

/**
 * The watchlist: every bookmarked radio with its label, whether it is heard now and the user's
 * notes. Tapping a radio opens it ([onSelect] gets its key); notes are edited in place and saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadioBookmarksScreen(
    state: SignalUi,
    vm: SignalViewModel,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Config and devices are collected separately, and an emission from either one rebuilds the
    // whole list.
    val config by vm.app.config.config.collectAsStateWithLifecycle()
    val devices by vm.app.devices.devices.collectAsStateWithLifecycle()
    // demoMode is read once here and passed to every row, so all rows mask keys the same way.
    val demoMode = state.settings.demoMode
    // Only targets with a null fleetId count as radio bookmarks. Fleet entries are left out, so
    // the empty hint can show even when the watchlist holds fleet entries.
    val bookmarks = config.watchlist.filter { it.fleetId == null }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Radio bookmarks") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        if (bookmarks.isEmpty()) {
            Text(
                "No bookmarks yet. Open a device and tap the bookmark in its top bar.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(padding).padding(16.dp),
            )
            // return@Scaffold leaves the content lambda early, so the list below is never built
            // when there are no bookmarks.
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Keying items by target key keeps each row's remembered draft with its own bookmark
            // when rows move or are removed. LazyColumn rejects duplicate keys, so each watchlist
            // key must be unique here.
            items(bookmarks, key = { it.key }) { target ->
                BookmarkRow(target, devices.firstOrNull { it.key == target.key }, vm, demoMode, onSelect)
                HorizontalDivider()
            }
        }
    }
}

/** One bookmark: label and key (masked in privacy mode), heard status, notes editor. */
@Composable
private fun BookmarkRow(
    target: WatchTarget,
    heard: Sighting?,
    vm: SignalViewModel,
    demoMode: Boolean,
    onSelect: (String) -> Unit,
) {
    // The draft is seeded again whenever the key or the stored notes change, for example after
    // Save writes new notes. Any unsaved typing survives only until the config changes.
    var draft by remember(target.key, target.notes) { mutableStateOf(target.notes) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Only the label and status block is clickable. The notes row sits outside it, so tapping
        // into the text field does not open the device.
        Column(Modifier.fillMaxWidth().clickable { onSelect(target.key) }) {
            // A blank label falls back to the key. The shown text then goes through redactMacIn
            // together with the key and demoMode.
            Text(
                MacUtil.redactMacIn(target.label.ifBlank { target.key }, target.key, demoMode),
                style = MaterialTheme.typography.titleMedium,
            )
            // A sighting that exists but is marked gone still reads "not heard now". Only a
            // present sighting that is not gone shows its RSSI, e.g. "heard now, -62 dBm".
            Text(
                MacUtil.redactMacIn(target.key, target.key, demoMode) + "  ·  " +
                    (if (heard != null && !heard.gone) "heard now, ${heard.rssi} dBm" else "not heard now"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                label = { Text("Notes") },
                modifier = Modifier.weight(1f),
            )
            // Save is enabled only when the trimmed draft differs from the stored notes. For
            // example, stored "car" and draft "car " leave it disabled. The untrimmed draft is
            // what gets passed to saveRadioNotes.
            TextButton(
                onClick = {
                    // A radio not heard now is saved through a stand-in with its key; it is
                    // bookmarked already, so its label stays.
                    vm.saveRadioNotes(heard ?: Sighting(key = target.key, mac = target.key, kind = RadioKind.BLE), draft)
                },
                enabled = draft.trim() != target.notes,
            ) { Text("Save") }
        }
    }
}
