/*
 * Draws the compact top app bar for the field-tool layout, or nothing when that layout is off. The
 * title and back button come from SignalShellTitle and BackToRadarButton objects invoked inside
 * their slots. Only on the "live" route does it add a button that flips the scan-controls setting
 * through the view model and writes that button's bounds into the shared tour-target state.
 */
package com.selmerex.signal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SignalShellTopBar(
    fieldToolChrome: Boolean,
    route: String,
    nav: NavHostController,
    vm: SignalViewModel,
    state: SignalUi,
    tourTargets: MutableState<LiveTourTargets>,
) {
    // Returning early skips the whole bar, so no scan-options bounds are recorded for the tour
    // while the field-tool layout is off.
    if (!fieldToolChrome) return

    TopAppBar(
        title = {
            SignalShellTitle(
                route = route,
                nav = nav,
                vm = vm,
                state = state,
            ).invoke()
        },
        navigationIcon = { BackToRadarButton(route = route, nav = nav).invoke() },
        actions = {
            if (route == "live") {
                IconButton(
                    onClick = { vm.setScanControlsExpanded(!state.settings.scanControlsExpanded) },
                ) {
                    Icon(
                        imageVector = if (state.settings.scanControlsExpanded) Icons.Outlined.ExpandLess else Icons.Outlined.Tune,
                        contentDescription = if (state.settings.scanControlsExpanded) "Hide scan options" else "Show scan options",
                        // Records the button's position for the live-screen tour overlay.
                        modifier = Modifier.onGloballyPositioned { coordinates ->
                            val bounds = coordinates.boundsInRoot()
                            // Replaces just the scanOptions entry through copy and keeps the other
                            // targets; this runs again whenever the icon's position changes.
                            tourTargets.value = tourTargets.value.copy(
                                scanOptions = bounds
                            )
                        },
                    )
                }
            }
        },
        expandedHeight = 52.dp,
    )
}
