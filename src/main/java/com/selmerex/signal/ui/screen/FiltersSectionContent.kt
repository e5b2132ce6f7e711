/*
 * Fills a Column with the filter section: a line of help text, two mode chips, and the per-class
 * chip grid. The mode chips encode three states in two flags: off (useClassFilter false), Show
 * only (useClassFilter true, excludeClasses false) and Ignore only (both true). Every tap goes
 * through model.updateFilter with a copied FilterState, while selection is drawn from the filter
 * passed in. The class chips come from FiltersChipRows and share the same filter and model.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmerex.signal.domain.FilterState
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SignalFilterChip

internal class FiltersSectionContent(
    private val filter: FilterState,
    private val model: SignalViewModel,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = "Live only — signatures still label, log, and can beep. Cameras, Drones, Finder tags, and the rest are these chips — Show only, then Save current as… if you want a preset. Show only with no class picked leaves Live unchanged.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Highlighted only in Show only mode, so it stays unselected while Ignore only is
            // active.
            SignalFilterChip(
                selected = filter.useClassFilter && !filter.excludeClasses,
                onClick = {
                    model.updateFilter {
                        // Traced by state: off gives Show only, Show only gives off, and Ignore
                        // only gives Show only (true || true) instead of turning the filter off.
                        it.copy(
                            useClassFilter = !it.useClassFilter || it.excludeClasses,
                            excludeClasses = false,
                        )
                    }
                },
                label = { Text("Show only") },
            )
            SignalFilterChip(
                selected = filter.useClassFilter && filter.excludeClasses,
                onClick = {
                    model.updateFilter {
                        // Traced by state: off gives Ignore only, Show only gives Ignore only
                        // (false || true), and only Ignore only gives false, which clears both
                        // flags.
                        val nowSelected = !it.useClassFilter || !it.excludeClasses
                        it.copy(useClassFilter = nowSelected, excludeClasses = nowSelected)
                    }
                },
                label = { Text("Ignore only") },
            )
        }

        // Class chips are laid out without the minimum touch-target padding.
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
        ) { FiltersChipRows(filter, model).Content() }
    }
}
