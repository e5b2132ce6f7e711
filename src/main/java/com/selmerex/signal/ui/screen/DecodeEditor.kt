/*
 * Edits a FleetDecode in local state and hands it back only when Done is pressed. The working copy
 * d is rebuilt with copy on each change, while a separate company string keeps the typed hex text
 * on screen and companyId holds its parsed number or null. Each field row edits one DecodeField
 * and reports a replacement or a removal, which the parent applies by index to the field list.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selmerex.signal.domain.DecodeEndian
import com.selmerex.signal.domain.DecodeField
import com.selmerex.signal.domain.DecodeSource
import com.selmerex.signal.domain.DecodeType
import com.selmerex.signal.domain.FleetDecode
import com.selmerex.signal.ui.component.SignalActionButton
import com.selmerex.signal.ui.component.SignalFilterChip

/**
 * Edits a signature's decode: where the frame is (maker data with its company id, or service
 * data with its UUID) and the named fields read out of it. Done hands back the decode, or null
 * when no field is left.
 */
@Composable
internal fun DecodeEditor(initial: FleetDecode?, onDone: (FleetDecode?) -> Unit) {
    // The remembered state has no key, so a later change of initial does not reset the working
    // copy while the editor stays composed.
    var d by remember { mutableStateOf(initial ?: FleetDecode(DecodeSource.MANUFACTURER_DATA)) }
    // Shown as 0x and four upper-case hex digits, e.g. an id of 76 starts as 0x004C; a null id
    // starts the box empty.
    var company by remember { mutableStateOf(d.companyId?.let { "0x%04X".format(it) }.orEmpty()) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Decode", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching source keeps the other source's value, serviceUuid or companyId, in the
            // decode; it is only hidden from view.
            SignalFilterChip(selected = d.source == DecodeSource.MANUFACTURER_DATA, onClick = { d = d.copy(source = DecodeSource.MANUFACTURER_DATA) }, label = { Text("Maker data") })
            SignalFilterChip(selected = d.source == DecodeSource.SERVICE_DATA, onClick = { d = d.copy(source = DecodeSource.SERVICE_DATA) }, label = { Text("Service data") })
        }
        if (d.source == DecodeSource.SERVICE_DATA) {
            OutlinedTextField(d.serviceUuid.orEmpty(), { d = d.copy(serviceUuid = it.ifBlank { null }) }, label = { Text("Service UUID") }, singleLine = true)
        } else {
            OutlinedTextField(
                company,
                { company = it; d = d.copy(companyId = it.removePrefix("0x").removePrefix("0X").toIntOrNull(16)) },
                label = { Text("Company id") },
                singleLine = true,
            )
        }
        // Each row's callbacks capture its index i and read d when they run, so an edit replaces
        // the field at that position in the list as it is then.
        d.fields.forEachIndexed { i, f ->
            DecodeFieldRow(f, onChange = { next -> d = d.copy(fields = d.fields.toMutableList().also { it[i] = next }) },
                onRemove = { d = d.copy(fields = d.fields.filterIndexed { j, _ -> j != i }) })
        }
        // A new field is named from the count after adding, so a third field is field3, and starts
        // at offset 0 as U8; after a removal the name can repeat, e.g. remove field1 of two, add,
        // and field2 appears twice.
        SignalActionButton(onClick = { d = d.copy(fields = d.fields + DecodeField("field${d.fields.size + 1}", 0, DecodeType.U8)) }) { Text("Add field") }
        // An empty field list hands back null, dropping the decode whatever source or id was
        // chosen.
        SignalActionButton(onClick = { onDone(d.takeIf { it.fields.isNotEmpty() }) }) { Text("Done") }
    }
}

@Composable
private fun DecodeFieldRow(f: DecodeField, onChange: (DecodeField) -> Unit, onRemove: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(f.name, { onChange(f.copy(name = it)) }, label = { Text("Name") }, singleLine = true, modifier = Modifier.weight(1f))
        // Only text that parses as an Int reaches onChange; anything else, blank included, leaves
        // the offset and the shown text as they were.
        OutlinedTextField(f.offset.toString(), { v -> v.toIntOrNull()?.let { onChange(f.copy(offset = it)) } }, label = { Text("At") }, singleLine = true, modifier = Modifier.width(64.dp))
        Box {
            TextButton(onClick = { menu = true }) { Text(f.type.name.lowercase()) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DecodeType.entries.forEach { t -> DropdownMenuItem(text = { Text(t.name.lowercase()) }, onClick = { menu = false; onChange(f.copy(type = t)) }) }
            }
        }
        // Each tap flips between the two byte orders, and the label names the current one in lower
        // case.
        TextButton(onClick = { onChange(f.copy(endian = if (f.endian == DecodeEndian.LE) DecodeEndian.BE else DecodeEndian.LE)) }) {
            Text(f.endian.name.lowercase())
        }
        IconButton(onClick = onRemove) { Icon(Icons.Filled.Delete, contentDescription = "Remove field") }
    }
}
