/*
 * Shows the signature list or, while vm.fleetDraft holds a fleet, the editor for it in the list's
 * place. The list reads fleets and the watchlist from the config flow, sorts by name or groups by
 * class according to signatureListSort, and keeps which groups are open in saveable state by class
 * name. Rows hand a signature to vm.beginEditFleet; the editor works on a local copy and reaches
 * the view model only through saveFleet, deleteFleet or cancelFleetEdit.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selmerex.signal.data.ConfigStore
import com.selmerex.signal.data.FleetNameComparator1
import com.selmerex.signal.data.FleetNameComparator3
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.domain.SignatureListSort
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SignalActionButton
import com.selmerex.signal.ui.component.SignalFilterChip

/**
 * The Signatures tab: the signatures sorted by name or grouped by class, a bookmark per signature,
 * the way to candidates and the stock catalog; the editor replaces the list while a signature is
 * open (vm.fleetDraft).
 */
@Composable
fun FleetsScreen(state: SignalUi, vm: SignalViewModel, toCandidates: () -> Unit) {
    val draft by vm.fleetDraft.collectAsState()
    val open = draft
    // The draft is copied into a local val so the smart cast to non-null holds; when the editor
    // shows, none of the list state below is read.
    if (open != null) {
        FleetEditor(open, vm)
        return
    }
    val config by vm.app.config.config.collectAsState()
    val sort by vm.signatureListSort.collectAsState()
    val catalogStatus by vm.catalogStatus.collectAsState()
    // Class names are kept as strings so the set can be saved; a group is open when its name is in
    // the set, and all start closed.
    var openClasses by rememberSaveable { mutableStateOf(emptySet<String>()) }
    // Watchlist entries without a fleet id are dropped; the set lets each row look up its bookmark
    // by id.
    val watched = config.watchlist.mapNotNull { it.fleetId }.toSet()
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
                SignalActionButton(onClick = { BeginNewFleetRef(vm).invoke() }) { Text("New") }
                SignalActionButton(onClick = toCandidates) { Text("Candidates") }
                // The stock catalog button is enabled only while online lookup is on in settings.
                SignalActionButton(onClick = { vm.overlayStockCatalog() }, enabled = state.settings.onlineLookup) { Text("Stock catalog") }
            }
            catalogStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        item { SortChipsSection(sort, vm).invoke(this) }
        if (sort == SignatureListSort.NAME) {
            items(config.fleets.sortedWith(FleetNameComparator1()), key = { it.id }) { f ->
                FleetRow(f, f.id in watched, vm)
            }
        } else {
            // Groups are ordered by lower-cased class label, e.g. labels Tracker and audio sort as
            // audio, then Tracker; only classes holding a signature get a header.
            config.fleets.groupBy { it.kind }.toSortedMap(compareBy { it.label().lowercase() }).forEach { (kind, inClass) ->
                item(key = "class-" + kind.name) {
                    Text(
                        "${if (kind.name in openClasses) "▾" else "▸"} ${kind.label()}  (${inClass.size})",
                        Modifier.fillMaxWidth().clickable {
                            // Tapping a header adds or removes its class name, and both the arrow
                            // glyph and the rows below follow the set.
                            openClasses = if (kind.name in openClasses) openClasses - kind.name else openClasses + kind.name
                        }.padding(vertical = 10.dp),
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                if (kind.name in openClasses) {
                    items(inClass.sortedWith(FleetNameComparator3()), key = { it.id }) { f -> FleetRow(f, f.id in watched, vm) }
                }
            }
        }
    }
}

@Composable
private fun FleetRow(f: Fleet, watched: Boolean, vm: SignalViewModel) {
    Row(Modifier.fillMaxWidth().clickable { vm.beginEditFleet(f) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(f.name, style = MaterialTheme.typography.bodyLarge)
            val decode = if (vm.fleetHasDecode(f.id)) " · decode" else ""
            // Only enabled rules are counted, so a signature with three rules, one switched off,
            // reads 2 rules.
            Text("${f.kind.label()} · ${f.rules.count { it.enabled }} rules$decode", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = { vm.toggleWatchFleet(f.id) }) {
            // The icon and its description both flip with watched, so a screen reader states what
            // a tap will do.
            Icon(if (watched) Icons.Filled.Notifications else Icons.Filled.NotificationsNone, contentDescription = if (watched) "Unbookmark ${f.name}" else "Bookmark ${f.name}")
        }
    }
}

/** Name, class, rules and decode of [draft]; a built-in signature is shown but kept as the app ships it. */
@Composable
private fun FleetEditor(draft: Fleet, vm: SignalViewModel) {
    // Keyed on the draft id, so a draft with another id starts a fresh copy; edits here stay local
    // until Save.
    val fleet: MutableState<Fleet> = remember(draft.id) { mutableStateOf(draft) }
    var decoding by remember(draft.id) { mutableStateOf(false) }
    // A built-in signature can be edited on screen, but Save and Delete stay disabled for it.
    val builtIn = ConfigStore.isBuiltIn(draft.id)
    // saved is read from the config during composition and decides the title and whether Delete
    // appears.
    val saved = vm.app.config.fleets.any { it.id == draft.id }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (decoding) {
            // The decode editor replaces the whole form; its result, null included, replaces the
            // decode in the local copy and returns to the form without saving.
            DecodeEditor(fleet.value.decode) { fleet.value = fleet.value.copy(decode = it); decoding = false }
            return@Column
        }
        Text(if (saved) "Edit signature" else "New signature", style = MaterialTheme.typography.titleLarge)
        if (builtIn) Text("Built in: the app keeps it current. Hide it on Filters.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(fleet.value.name, { fleet.value = fleet.value.copy(name = it) }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Text("Class", style = MaterialTheme.typography.titleMedium)
        // Visible classes are laid out three chips per row, the last row holding what remains.
        SignatureClass.visible.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { sc ->
                    SignalFilterChip(selected = fleet.value.kind == sc, onClick = { fleet.value = fleet.value.copy(kind = sc) }, label = { FiltersChipLabel(sc) })
                }
            }
        }
        Text("Rules", style = MaterialTheme.typography.titleMedium)
        // The rule editor gets the MutableState itself, so it writes changes straight into the
        // local copy.
        RuleEditorSection(fleet).invoke(this)
        Text("Decode", style = MaterialTheme.typography.titleMedium)
        DecodeRowSection({ decoding = true }, fleet, fleet.value.decode?.fields?.size ?: 0).invoke(this)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save needs a non-blank name and a signature that is not built in.
            SignalActionButton(onClick = { vm.saveFleet(fleet.value) }, enabled = !builtIn && fleet.value.name.isNotBlank()) { Text("Save") }
            if (saved) SignalActionButton(onClick = { vm.deleteFleet(draft.id) }, enabled = !builtIn) { Text("Delete") }
            SignalActionButton(onClick = { vm.cancelFleetEdit() }) { Text("Cancel") }
        }
    }
}
