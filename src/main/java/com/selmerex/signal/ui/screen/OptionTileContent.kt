package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

// Composable content holding its captured values and forwarding them to OptionTile.
class OptionTileContent(
    val label: String,
    val count: Int,
    val subtitle: String,
    val intervalSec: Long,
    val locked: Boolean,
    val selected: Boolean,
    val dense: Boolean,
    val icon: ImageVector,
    val expanded: Boolean,
    val onClick: Function0<*>,
) {

    @Composable
    operator fun invoke() {
        // Arguments are passed by position in the order of OptionTile's parameters.
        OptionTile(label, count, subtitle, intervalSec, locked, selected, dense, icon, expanded, onClick)
    }
}
