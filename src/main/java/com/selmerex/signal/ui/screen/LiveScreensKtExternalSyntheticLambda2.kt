package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Composable content holding its captured values and forwarding them to liveScreensLambda2.
class LiveScreensKtExternalSyntheticLambda2(
    val item: Sighting,
    val viewModel: SignalViewModel,
    val coord: Boolean,
    val compact: Boolean,
    val onClick: Function1<*, *>,
    val strengthSort: StrengthSort,
    val now: Long,
    val enabled: Boolean,
    val selected: Boolean,
    val alternate: Boolean,
    val expanded: Boolean,
    val isFront: Boolean,
    val secAgo: Long,
    val visible: Boolean,
    val line1: ListLine,
    val line2: ListLine,
    val wide: Boolean,
    val tall: Boolean,
) {

    @Composable
    operator fun invoke() {
        // coord, compact and the other Booleans are passed by position, so swapping two would
        // still type-check but change behaviour.
        liveScreensLambda2(item, viewModel, coord, compact, onClick, strengthSort, now, enabled, selected, alternate, expanded, isFront, secAgo, visible, line1, line2, wide, tall)
    }
}
