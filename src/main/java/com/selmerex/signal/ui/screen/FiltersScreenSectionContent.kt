/*
 * Renders two filter toggles, show-only and hide, each followed by a signature pick list that is
 * composed only while its switch is on. The composable keeps no state of its own: every switch or
 * pick change calls viewModel.updateFilter with a copy of the current FilterState, and the screen
 * redraws from the new filter passed back in. The include side edits includeSignatures and
 * includeFleetIds, and the exclude side edits excludeSignatures and fleetIds.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.selmerex.signal.domain.FilterState
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SignalSwitch

/**
 * Section content on FiltersScreen: switches and signature pick lists for showing only
 * or hiding the selected signatures.
 */
@Composable
internal fun ColumnScope.FiltersScreenSectionContent(
    filter: FilterState,
    ui: SignalUi,
    viewModel: SignalViewModel
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight of 1.0f lets the label take all spare width, so the switch sits at the row's
        // end.
        Text(
            text = "Show only selected signatures",
            modifier = Modifier.weight(1.0f)
        )
        SignalSwitch(
            checked = filter.includeSignatures,
            onCheckedChange = { on: Boolean ->
                viewModel.updateFilter { f ->
                    f.copy(includeSignatures = on)
                }
            }
        )
    }
    // Turning the switch off only removes the list from the screen, because includeFleetIds is
    // left untouched and the picks return when the switch is turned back on.
    if (filter.includeSignatures) {
        // Each toggle copies the current set before changing it. With {a}, turning b on gives {a,
        // b} and turning a off gives {}. Adding an id already present or removing one that is
        // absent leaves the set as it was.
        SignaturePickList(
            fleets = ui.fleets,
            selectedIds = filter.includeFleetIds,
            helpText = "Tap a class to open its signatures. Only radios matching a signature you turn on below stay on Live. Empty list = no extra include (Live unchanged). Picks stay if you turn this off and on again.",
            onToggleFleet = { id: String, on: Boolean ->
                viewModel.updateFilter { f ->
                    f.copy(
                        includeFleetIds = f.includeFleetIds
                            .toMutableSet()
                            .also { set ->
                                if (on) set.add(id) else set.remove(id)
                            })
                }
            }
        )
    }
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Hide selected signatures",
            modifier = Modifier.weight(1.0f)
        )
        SignalSwitch(
            checked = filter.excludeSignatures,
            onCheckedChange = { on: Boolean ->
                viewModel.updateFilter { f ->
                    f.copy(excludeSignatures = on)
                }
            }
        )
    }
    if (filter.excludeSignatures) {
        // Hide picks are kept in fleetIds, not in includeFleetIds, so the two lists hold separate
        // selections.
        SignaturePickList(
            fleets = ui.fleets,
            selectedIds = filter.fleetIds,
            helpText = "Tap a class to open its signatures. Devices matching a signature you turn on below stay off the Live list. Your picks stay if you turn this off and on again.",
            onToggleFleet = { id: String, on: Boolean ->
                viewModel.updateFilter { f ->
                    f.copy(
                        fleetIds = f.fleetIds
                            .toMutableSet()
                            .also { set ->
                                if (on) set.add(id) else set.remove(id)
                            })
                }
            }
        )
    }
}
