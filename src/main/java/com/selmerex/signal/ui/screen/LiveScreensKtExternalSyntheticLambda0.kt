package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composer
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
    val changed: Int,
    val changed1: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changedFlags: Int) {
        // Arguments are passed by position in the order of liveScreensLambda0's parameters. The
        // two captured change Ints go before the composer, and the changedFlags given at call time
        // always go last.
        liveScreensLambda0(label, current, subtitle, intervalSec, locked, selected, dense, icon, expanded, onClick, changed, changed1, composer, changedFlags)
    }
}
