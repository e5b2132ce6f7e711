/*
 * Shows two equal-width chips that switch the outline between showing all classes and hiding empty
 * ones. Neither chip keeps state of its own. Each writes outlineHideEmptyClasses through
 * vm.updateSettings, and the caller passes the current value back as hideEmpty, which decides
 * which chip is selected.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SignalFilterChip

internal class OutlineFilterChips(
    private val hideEmpty: Boolean,
    private val vm: SignalViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This chip is selected when hideEmpty is false; tapping it again writes false once
            // more, so the setting does not change.
            SignalFilterChip(
                selected = !hideEmpty,
                onClick = {
                    vm.updateSettings {
                        it.copy(
                            outlineHideEmptyClasses = false,
                        )
                    }
                },
                label = { Text("All") },
                modifier = Modifier.weight(1f),
            )
            // "Decoded" hides the empty classes. Weight 1f on both chips splits the row evenly
            // after the 8dp gap.
            SignalFilterChip(
                selected = hideEmpty,
                onClick = {
                    vm.updateSettings {
                        it.copy(
                            outlineHideEmptyClasses = true,
                        )
                    }
                },
                label = { Text("Decoded") },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
