/*
 * Renders the filter settings from the stored config and writes each change back through the view
 * model. The RSSI slider keeps a local drag value so its label follows the thumb while the stored
 * floor is written once, when the drag ends; syncRssiDrag is handed the filter and both drag
 * states on each composition. A preset name dialog is shown while naming is non-null. The class
 * chips and the signature lists are composed by section helpers given the same filter and view
 * model.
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selmerex.signal.domain.FilterLogic
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SignalActionButton
import com.selmerex.signal.ui.component.SignalFilterChip

/**
 * The Filters tab: presets, the RSSI floor, the class chips, how the Show only conditions
 * combine, and the signatures to show only or hide. Every change goes through updateFilter.
 */
@Composable
fun FiltersScreen(state: SignalUi, vm: SignalViewModel) {
    val config by vm.app.config.config.collectAsState()
    val filter = config.filter
    // Null hides the save dialog; an empty string opens it with a blank name.
    var naming by remember { mutableStateOf<String?>(null) }
    val rssiDragging = remember { mutableStateOf(false) }
    val rssiDrag = remember { mutableIntStateOf(filter.rssiMin) }
    syncRssiDrag(filter, rssiDragging, rssiDrag)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Presets", style = MaterialTheme.typography.titleMedium)
        config.presets.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A preset shows as selected only when its whole filter equals the current one, so
                // any later change unselects it.
                SignalFilterChip(
                    selected = p.filter == filter,
                    onClick = { vm.applyPreset(p) },
                    label = { Text(p.name) },
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { vm.deletePreset(p) }) {
                    Icon(Icons.Filled.Close, contentDescription = "Remove preset ${p.name}")
                }
            }
        }
        SignalActionButton(onClick = { naming = "" }) { Text("Save current as…") }

        Text("Signal at least ${rssiDrag.intValue} dBm", style = MaterialTheme.typography.titleMedium)
        // While dragging only the local value moves; the finish callback stores it once, so a drag
        // from -70 to -85 writes rssiMin once rather than per step. toInt truncates toward zero,
        // so -85.6 becomes -85.
        Slider(
            value = rssiDrag.intValue.toFloat(),
            onValueChange = { rssiDragging.value = true; rssiDrag.intValue = it.toInt() },
            valueRange = -100f..-30f,
            onValueChangeFinished = {
                rssiDragging.value = false
                val v = rssiDrag.intValue
                vm.updateFilter { it.copy(rssiMin = v) }
            },
        )

        Text("Classes", style = MaterialTheme.typography.titleMedium)
        // with makes the section object the receiver, so its Content composable runs inside this
        // column.
        with(FiltersSectionContent(filter, vm)) { Content() }

        Text("When Show only conditions are both on", style = MaterialTheme.typography.titleMedium)
        // Only these two logic values are offered; the chip whose value equals the stored one is
        // highlighted.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SignalFilterChip(
                selected = filter.logic == FilterLogic.AND,
                onClick = { vm.updateFilter { it.copy(logic = FilterLogic.AND) } },
                label = { Text("Match all") },
            )
            SignalFilterChip(
                selected = filter.logic == FilterLogic.OR,
                onClick = { vm.updateFilter { it.copy(logic = FilterLogic.OR) } },
                label = { Text("Match any") },
            )
        }

        Text("Signatures", style = MaterialTheme.typography.titleMedium)
        FiltersScreenSectionContent(filter, state, vm)
    }

    // The dialog edits naming directly; Save is disabled for a blank name and, once pressed,
    // passes the name to vm.savePreset and closes the dialog.
    naming?.let { name ->
        AlertDialog(
            onDismissRequest = { naming = null },
            title = { Text("Save current as…") },
            text = { OutlinedTextField(value = name, onValueChange = { naming = it }, label = { Text("Preset name") }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = { vm.savePreset(name); naming = null }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { naming = null }) { Text("Cancel") } },
        )
    }
}
