/*
 * Draws the bottom row of five navigation tabs, each active when the current route matches its
 * destination, and navigates with launchSingleTop so repeated taps do not stack copies of a
 * screen. Every tab writes its measured bounds into its own field of the shared tourTargets state.
 * It replaces that state with a copy each time, so readers of the MutableState see the update.
 * Only the Live tab acts differently when already active: it toggles the view model's live display
 * instead of navigating.
 */
package com.selmerex.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/** User-facing nav: Live · Filters · Signatures · Reports · Settings (candidates highlight Reports, radio-bookmarks highlight Settings). */
@Composable
internal fun SignalShellNavBar(
    route: String?,
    ui: SignalUi,
    model: SignalViewModel,
    controller: NavHostController,
    tourTargets: MutableState<LiveTourTargets>,
) {
    // The fixed 48dp height keeps the tabs aligned, and the weights split the width. For example,
    // Signatures gets 1.45 of the total 5.5, about 26% of the row.
    Row(modifier = Modifier.fillMaxWidth()
        .padding(top = 1.dp)
        .height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        
        // route may be null before a destination is reported; every comparison is then false and
        // no tab is active.
        val live = route == "live"
        // The Live tab's measured bounds go into the tour's `live` slot.
        SignalNavTab(
            weight = 1f,
            active = live,
            onClick = {
                // Tapping the active Live tab pauses or resumes the display instead of navigating
                if (route == "live") {
                    // The label below follows ui.displayPaused: it shows Pause while the active
                    // display runs and Live once it is paused.
                    model.toggleLiveDisplay()
                } else {
                    controller.navigate("live") { launchSingleTop = true }
                }
            },
            icon = { LiveStatusIcon(route = route, state = ui) },
            label = if (live && !ui.displayPaused) "Pause" else "Live",
            onMeasured = { rect ->
                tourTargets.value = tourTargets.value.copy(live = rect)
            }
        )
        
        val filters = route == "filters"
        SignalNavTab(
            weight = 1f,
            active = filters,
            onClick = { controller.navigate("filters") { launchSingleTop = true } },
            icon = { Icon(Icons.Filled.List, contentDescription = null) },
            label = "Filters",
            onMeasured = { rect ->
                tourTargets.value = tourTargets.value.copy(filters = rect)
            }
        )
        
        // The route is fleets, while the label reads Signatures and the tour slot is signatures.
        val fleets = route == "fleets"
        SignalNavTab(
            weight = 1.45f,
            active = fleets,
            onClick = { controller.navigate("fleets") { launchSingleTop = true } },
            icon = { Icon(Icons.Filled.Search, contentDescription = null) },
            label = "Signatures",
            onMeasured = { rect ->
                tourTargets.value = tourTargets.value.copy(signatures = rect)
            }
        )
        
        // Candidates keeps the Reports tab highlighted, but a tap there navigates to reports
        // rather than staying on candidates.
        val reports = route == "reports" || route == "candidates"
        SignalNavTab(
            weight = 1f,
            active = reports,
            onClick = { controller.navigate("reports") { launchSingleTop = true } },
            icon = { Icon(Icons.Filled.Info, contentDescription = null) },
            label = "Reports",
            onMeasured = { rect ->
                tourTargets.value = tourTargets.value.copy(reports = rect)
            }
        )
        
        // Likewise, radio-bookmarks lights Settings, and a tap from there goes to settings.
        val settings = route == "settings" || route == "radio-bookmarks"
        SignalNavTab(
            weight = 1.05f,
            active = settings,
            onClick = { controller.navigate("settings") { launchSingleTop = true } },
            icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
            label = "Settings",
            onMeasured = { rect ->
                tourTargets.value = tourTargets.value.copy(settings = rect)
            }
        )
    }
}
