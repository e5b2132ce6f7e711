/*
 * Shows every visible SignatureClass as a toggle chip, sorted by label without regard to case and
 * laid out two to a row. Tapping a chip adds that class to, or removes it from, the filter's class
 * set through the view model's updateFilter. The current FilterState is read only to mark chips as
 * selected. FiltersSectionContent builds this grid below its Show only / Ignore only chips.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selmerex.signal.domain.FilterState
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SignalFilterChip

/**
 * Multi-select chips for Show only / Ignore only.
 */
internal class FiltersChipRows(
    private val filter: FilterState,
    private val model: SignalViewModel,
) {
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Labels are lowercased only as the sort key, so the order ignores case; chunked(2)
            // splits the list into rows of two, and five classes give rows of 2, 2 and 1.
            SignatureClass.visible.sortedBy { it.label().lowercase() }.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { sc ->
                        val selected = sc in filter.classes
                        SignalFilterChip(
                            selected = selected,
                            onClick = {
                                model.updateFilter { f ->
                                    val next = f.classes.toMutableSet()
                                    if (selected) next.remove(sc) else next.add(sc)
                                    f.copy(classes = next)
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(max = 32.dp),
                            label = { FiltersChipLabel(sc) },
                            icon = { FiltersChipIcon(sc) },
                        )
                    }
                    // With a single chip in the last row, an equal-weight spacer keeps that chip
                    // at half width, matching the two-chip rows above it.
                    if (row.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
