/*
 * Renders a fleet's match rules as editable rows and lets the user append one, writing each change
 * back into the shared fleet MutableState as a new copied Fleet. Every callback reads fleet.value
 * when it fires rather than using the captured rule list, so edits build on the latest state.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.MatchRule
import com.selmerex.signal.domain.RuleKind
import com.selmerex.signal.ui.component.SignalActionButton

internal class RuleEditorSection(
    private val fleet: MutableState<Fleet>,
) {
    // Lists the fleet's match rules with edit/remove callbacks and a button to append a new OUI rule.
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        Text("Each rule has its own switch. Off keeps the rule but it does not match. Use that to mute noisy OUIs or names on one signature without deleting them.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Rows address rules by their position i, so onChange replaces and onRemove drops whatever
        // rule sits at index i when the callback runs.
        fleet.value.rules.forEachIndexed { i, rule ->
            RuleEditor(rule = rule, onChange = { next ->
                val rules = fleet.value.rules.toMutableList()
                rules[i] = next
                fleet.value = fleet.value.copy(rules = rules)
            }, onRemove = {
                fleet.value = fleet.value.copy(rules = fleet.value.rules.filterIndexed { index, _ -> index != i })
            }
            )
        }
        // A new rule starts as an OUI rule with an empty value and is appended last, leaving
        // existing indices unchanged.
        SignalActionButton(onClick = { fleet.value = fleet.value.copy(rules = fleet.value.rules + MatchRule(RuleKind.OUI, "")) }, modifier = Modifier.fillMaxWidth(), content = { Text("Add rule") })
    }

}
