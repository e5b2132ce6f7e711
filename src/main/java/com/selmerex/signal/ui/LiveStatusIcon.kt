/*
 * Picks the top-bar status icon and its label from the current route and whether the live display
 * is paused.
 */
package com.selmerex.signal.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CellTower
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun LiveStatusIcon(route: String?, state: SignalUi) {
    Icon(
        when {
            route == "live" && !state.displayPaused -> Icons.Outlined.Pause
            route == "live" && state.displayPaused -> Icons.Outlined.PlayArrow
            else -> Icons.Outlined.CellTower
        },
        contentDescription = if (route == "live" && !state.displayPaused) {
            "Pause display"
        } else {
            "Live"
        },
    )
}
