package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

// Composable content holding its captured values and forwarding them to liveScreensLambda0.
class LiveScreensKtExternalSyntheticLambda0(
    val label: String,
    val current: Int,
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
        // Arguments are passed by position in the order of liveScreensLambda0's parameters.
        liveScreensLambda0(label, current, subtitle, intervalSec, locked, selected, dense, icon, expanded, onClick)
    }
}
