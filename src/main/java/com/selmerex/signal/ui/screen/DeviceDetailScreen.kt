/*
 * Lays out the detail page for one Sighting inside a Scaffold whose top bar holds the title, back
 * button, watch actions and a share menu. The body is one scrolling column built from section
 * helpers, each given the column scope so its rows land in this column. Which sections appear
 * depends on the radio kind and on whether vendor tags, maker data, signature notes or a family
 * hint exist. Sharing goes through vm.shareDeviceDetail, as plain text or as an AI prompt, and the
 * menu's open flag lives only in this composable.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.domain.MfgRecord
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.ui.SignalViewModel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Everything known about one radio: identity, signal, advertisement or access point details,
 * services, maker data, the signatures it matched and the radios that look like it. The top bar
 * watches (bookmarks) it and shares it; the buttons hunt it or make a signature from it. In [demoMode] the MAC is masked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDetailScreen(
    device: Sighting,
    vm: SignalViewModel,
    watched: Boolean,
    onBack: () -> Unit,
    onCreateFleetFromDevice: () -> Unit,
    onHuntDetectedDevice: () -> Unit,
    demoMode: Boolean,
) {
    // Remembered without a key, so one formatter serves every recomposition and keeps the default
    // locale of its first composition.
    val fmt = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    val facts = device.facts
    // The advertisement's maker data as one record; the row keeps a single manufacturer element.
    val mfg = listOfNotNull(device.manufacturerId?.let { MfgRecord(it, device.manufacturerDataHex) })
    var shareMenu by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(vm, device, demoMode)() },
                navigationIcon = { TopBarBackButton(onBack)() },
                actions = {
                    TopBarActions(vm, device, watched)(this)
                    IconButton(onClick = { shareMenu = true }) {
                        Icon(Icons.Filled.Share, contentDescription = "Share")
                    }
                    DropdownMenu(expanded = shareMenu, onDismissRequest = { shareMenu = false }) {
                        // Both menu items close the menu before sharing; they differ only in the
                        // ai flag passed on.
                        DropdownMenuItem(
                            text = { Text("Share as text") },
                            onClick = {
                                shareMenu = false
                                vm.shareDeviceDetail(device, ai = false)
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Share as AI prompt") },
                            onClick = {
                                shareMenu = false
                                vm.shareDeviceDetail(device, ai = true)
                            },
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // The MAC is both the text to redact in and the address to look for, with demoMode
            // deciding whether redaction applies.
            Text(
                text = MacUtil.redactMacIn(device.mac, device.mac, demoMode),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                Button(onClick = onHuntDetectedDevice) { Text("Hunt") }
                OutlinedButton(onClick = onCreateFleetFromDevice) { Text("Make a signature") }
            }
            // These sections are invoked with the Column scope as receiver, so their content lays
            // out inside this column.
            IdentitySection(device)(this)
            SignalSection(device, facts, fmt)(this)
            // Wi-Fi sightings get the access point section and, when a vendor tag is known from
            // either facts or the sighting, the vendor tag section; every other kind is shown as a
            // Bluetooth advertisement.
            if (device.kind == RadioKind.WIFI) {
                WifiAccessPointSection(facts).run { Content() }
                if (facts.vendorIes.isNotEmpty() || device.vendorIeOuis.isNotEmpty()) {
                    WifiVendorTagsSection(facts, device).run { Content() }
                }
            } else {
                BluetoothAdvertisementSection(facts).run { Content() }
            }
            // Services are composed for every kind of radio.
            ServicesSection(device, facts).run { Content() }
            // mfg holds at most one record, so maker data appears only when the sighting carried a
            // manufacturer id.
            if (mfg.isNotEmpty()) MakerDataSection(mfg).run { Content() }
            // Signature notes are asked of the view model on each recomposition; nothing shows
            // when the list is empty.
            val notes = vm.signatureNotesFor(device)
            if (notes.isNotEmpty()) SignatureNotes(notes)(this)
            // The family hint comes from a flow on the view model, not a value keyed to this
            // device; when it holds a candidate it becomes a one-line suggestion to name the
            // look-alikes with one signature.
            val family by vm.familyHint.collectAsState()
            family?.candidate?.let {
                Text("${it.count} radios look alike (${it.label}): one signature could name them all.", Modifier.padding(top = 8.dp))
            }
        }
    }
}
