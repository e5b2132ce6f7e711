package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Composable content holding its captured values and forwarding them to liveScreensLambda20.
class LiveScreensKtExternalSyntheticLambda20(
    val item: Sighting,
    val viewModel: SignalViewModel,
    val onClick: Function1<*, *>,
    val strengthSort: StrengthSort,
    val now: Long,
    val enabled: Boolean,
    val selected: Boolean,
    val alternate: Boolean,
    val expanded: Boolean,
    val isFront: Boolean,
    val secAgo: Long,
    val recentKeys: Set<*>,
    val line1: ListLine,
    val line2: ListLine,
    val wide: Boolean,
    val seenKeys: Set<*>,
) {

    @Composable
    operator fun invoke() {
        // recentKeys and seenKeys are both Set<*>, and line1 and line2 are both ListLine. Only
        // their positions tell the callee which is which, so keep them in the same order as
        // liveScreensLambda20.
        liveScreensLambda20(item, viewModel, onClick, strengthSort, now, enabled, selected, alternate, expanded, isFront, secAgo, recentKeys, line1, line2, wide, seenKeys)
    }
}
