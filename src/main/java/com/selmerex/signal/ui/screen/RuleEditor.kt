/*
 * Renders one editable row for a signature match rule, and maps each rule kind to its display
 * label and input hint. The row never changes the rule itself. Every control builds a copy with
 * one field changed and hands it to onChange, so the caller owns the rule and must pass the new
 * value back before the row shows it. Both helpers are exhaustive whens over RuleKind, so a new
 * kind will not compile until each helper has a branch for it.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.selmerex.signal.domain.MatchRule
import com.selmerex.signal.domain.RuleKind
import com.selmerex.signal.ui.component.SignalSwitch

/** One rule of a signature: what it compares, the value, its on/off switch and a remove button. */
@Composable
internal fun RuleEditor(rule: MatchRule, onChange: (MatchRule) -> Unit, onRemove: () -> Unit) {
    // Remembered across recompositions, this flag only controls whether the kind menu is open;
    // dismissing the menu or picking an entry resets it to false.
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The Box anchors the DropdownMenu to the kind button, so the menu opens at the button.
        Box {
            TextButton(onClick = { menu = true }) { Text(ruleKindLabel(rule.kind)) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Each pick closes the menu and then reports a copy with only kind changed. The
                // value and enabled flag carry over, so text typed for one kind stays under the
                // new kind. Picking the current kind still calls onChange.
                RuleKind.entries.forEach { k ->
                    DropdownMenuItem(text = { Text(ruleKindLabel(k)) }, onClick = { menu = false; onChange(rule.copy(kind = k)) })
                }
            }
        }
        // The field shows rule.value with no local draft, so typed text appears only after the
        // caller stores the copy and recomposes. weight(1f) gives the field the width the other
        // controls leave.
        OutlinedTextField(
            value = rule.value,
            onValueChange = { onChange(rule.copy(value = it)) },
            placeholder = { Text(rulePlaceholder(rule.kind)) },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        SignalSwitch(checked = rule.enabled, onCheckedChange = { onChange(rule.copy(enabled = it)) })
        // onRemove carries no rule, so the caller's lambda must already know which rule this row
        // is.
        IconButton(onClick = onRemove) { Icon(Icons.Filled.Delete, contentDescription = "Remove rule") }
    }
}

/**
 * Supplies the text for the kind button and for every menu entry; MANUFACTURER shows as "Company
 * id".
 */
internal fun ruleKindLabel(kind: RuleKind): String = when (kind) {
    RuleKind.OUI -> "OUI"
    RuleKind.NAME -> "Name"
    RuleKind.MANUFACTURER -> "Company id"
    RuleKind.SERVICE_UUID -> "Service"
}

/**
 * Sample input shown as the field's placeholder, chosen by the rule's current kind.
 */
private fun rulePlaceholder(kind: RuleKind): String = when (kind) {
    RuleKind.OUI -> "00:25:DF"
    RuleKind.NAME -> "part of the name"
    RuleKind.MANUFACTURER -> "0x004C"
    RuleKind.SERVICE_UUID -> "FD44"
}
