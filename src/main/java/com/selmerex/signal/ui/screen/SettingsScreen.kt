/*
 * Builds the scrollable Settings tab as a column of section cards, each of which forwards user
 * actions to the view model. The screen holds no settings of its own. Toggles write through
 * vm.updateSettings with a copy of AppSettings that changes one field, and the values come back
 * through state.settings. The pack rows use system document pickers: each launcher passes a chosen
 * Uri to the matching view model call and ignores a cancelled pick. Sharing builds its Intent in a
 * coroutine before it opens a chooser. Bookmarks, protection settings and the live tour are
 * reached only through the callbacks passed in.
 */
package com.selmerex.signal.ui.screen

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SectionCard
import com.selmerex.signal.ui.component.SignalActionButton
import com.selmerex.signal.ui.component.SignalSwitch
import kotlinx.coroutines.launch

/** The Settings tab: privacy and alerts, the log, location, the TAK feed, Protection, the packs and the way to bookmarks and the live tour. */
@Composable
fun SettingsScreen(
    state: SignalUi,
    vm: SignalViewModel,
    onBookmarks: () -> Unit,
    onProSettings: () -> Unit,
    onLiveTour: () -> Unit,
) {
    // One snapshot per composition; every row below shows these values and updates when a new
    // state arrives.
    val settings = state.settings
    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled content
    // and scrolls with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each switch copies only its own field inside the updateSettings lambda. It works from
        // the settings passed to that lambda, not from the snapshot above.
        SectionCard("Privacy and alerts") {
            SwitchRow("Privacy mode", settings.demoMode) { on -> vm.updateSettings { it.copy(demoMode = on) } }
            SwitchRow("Beep when a signature radio shows up", settings.snapToBeep) { on -> vm.updateSettings { it.copy(snapToBeep = on) } }
            SwitchRow("Hunt: beep", settings.huntBeep) { on -> vm.updateSettings { it.copy(huntBeep = on) } }
            SwitchRow("Hunt: vibrate", settings.huntVibrate) { on -> vm.updateSettings { it.copy(huntVibrate = on) } }
        }
        // The Log and TAK sections also get the whole state, not only the settings.
        SectionCard("Log") { SettingsSectionContent(settings, vm, state) }
        SectionCard("Location") { LocationSettingsRows(settings, vm) }
        SectionCard("TAK") { TakFeedSection(settings, vm, state) }
        // The Protection card gets only the navigation callback, not the view model.
        SectionCard("Protection") { ProtectionSettingsNote(onProSettings) }
        SectionCard("Settings and signature packs") { PackRows(vm) }
        // These buttons call the navigation callbacks directly, with no view model step.
        SectionCard("More") {
            SignalActionButton(onBookmarks, Modifier.fillMaxWidth()) { Text("Radio bookmarks") }
            SignalActionButton(onLiveTour, Modifier.fillMaxWidth()) { Text("Live tour") }
        }
    }
}

/**
 * The label takes weight(1f), so the switch is pushed to the row's end whatever the label's
 * length.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        SignalSwitch(checked, onChange)
    }
}

/** Save, share and import of the settings pack and the signature pack. */
@Composable
private fun ColumnScope.PackRows(vm: SignalViewModel) {
    // The context is kept so the share chooser can be started from a coroutine.
    val context = LocalContext.current
    // This scope is tied to the composition, so leaving the screen cancels a share whose Intent is
    // still being built.
    val scope = rememberCoroutineScope()
    // While the view model has posted no note, this is null and the default help text is shown.
    val note by vm.packNote.collectAsState()
    // CreateDocument creates a JSON file. Its launch argument is the suggested file name, and the
    // Uri is null when the user cancels, so let skips the save.
    val saveSettings = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let(vm::saveSettingsToUri)
    }
    // OpenDocument takes an array of MIME types to offer in the picker.
    val openSettings = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::importSettingsPack)
    }
    val saveSignatures = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let(vm::saveSignaturesToUri)
    }
    val openSignatures = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::importSignaturePack)
    }
    // share takes a suspend builder, so the view model can prepare the Intent before the chooser
    // opens; each tap starts its own coroutine.
    val share: (suspend () -> Intent) -> Unit = { build ->
        scope.launch { context.startActivity(Intent.createChooser(build(), "Share pack")) }
    }
    Text("Settings")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The name is only a suggestion, and the user can change it in the picker.
        OutlinedButton({ saveSettings.launch("selmerex-settings.json") }) { Text("Save") }
        OutlinedButton({ share(vm::settingsShareIntent) }) { Text("Share") }
        // The picker accepts text/plain as well as JSON, so a pack stored with a text type can
        // still be chosen.
        OutlinedButton({ openSettings.launch(arrayOf("application/json", "text/plain")) }) { Text("Import") }
    }
    Text("Signatures")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({ saveSignatures.launch("selmerex-signatures.json") }) { Text("Save") }
        OutlinedButton({ share(vm::signatureShareIntent) }) { Text("Share") }
        OutlinedButton({ openSignatures.launch(arrayOf("application/json", "text/plain")) }) { Text("Import") }
    }
    // The latest pack note from the view model replaces this explanation once one is posted.
    Text(
        note ?: "A settings pack replaces these settings; a signature pack adds its signatures and updates ones with the same id.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
