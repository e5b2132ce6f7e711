/*
 * Lists signatures grouped by kind in collapsible groups, with a check box per signature.
 * Selection is not held here. It is read from selectedIds, and each change goes out through
 * onToggleFleet, so boxes change only after the caller updates selectedIds. The only local state
 * is the set of open groups, kept with rememberSaveable.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selmerex.signal.data.FleetNameComparator2
import com.selmerex.signal.domain.Fleet

/**
 * The signatures grouped by class; tapping a class opens its signatures, each with a check box
 * that calls [onToggleFleet] with the signature's id and its new state.
 */
@Composable
internal fun SignaturePickList(
    fleets: List<Fleet>,
    selectedIds: Set<String>,
    helpText: String,
    onToggleFleet: (String, Boolean) -> Unit,
) {
    // Open groups are stored by kind.name, and each heading tap adds or removes that name.
    var open by rememberSaveable { mutableStateOf(emptySet<String>()) }
    Column(Modifier.fillMaxWidth()) {
        Text(helpText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Groups are ordered by lower-cased label, so case does not affect the order; a kind with
        // no fleets gets no heading.
        fleets.groupBy { it.kind }.toSortedMap(compareBy { it.label().lowercase() }).forEach { (kind, inClass) ->
            val picked = inClass.count { it.id in selectedIds }
            // ▾ marks an open group and ▸ a closed one; a tap toggles the kind's name in open.
            Text(
                "${if (kind.name in open) "▾" else "▸"} ${kind.label()}  ($picked/${inClass.size})",
                Modifier.fillMaxWidth().clickable { open = if (kind.name in open) open - kind.name else open + kind.name }
                    .padding(vertical = 8.dp),
                style = MaterialTheme.typography.titleSmall,
            )
            if (kind.name in open) {
                // Only open groups compose their rows, sorted by FleetNameComparator2.
                inClass.sortedWith(FleetNameComparator2()).forEach { f ->
                    val on = f.id in selectedIds
                    // Tapping the row sends the opposite of the current state, so the label and
                    // the box both toggle.
                    Row(
                        Modifier.fillMaxWidth().clickable { onToggleFleet(f.id, !on) }.padding(start = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The check box reports the new state it computed itself.
                        Checkbox(checked = on, onCheckedChange = { onToggleFleet(f.id, it) })
                        Text(f.name)
                    }
                }
            }
        }
    }
}
