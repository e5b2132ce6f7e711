package com.selmerex.signal.ui.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Draw callback holding its captured values and forwarding them to liveScreensLambda9.
class LiveScreensKtExternalSyntheticLambda9(
    val soiTick: Long,
    val soiRotationState: MutableFloatState,
    val animate: Boolean,
    val soiItems: List<*>,
    val otherTick: Long,
    val textMeasurer: TextMeasurer,
    val textStyle: TextStyle,
    val pulseState: MutableFloatState,
    val softNowMs: Long,
    val soiRipples: Set<*>,
    val otherRipples: Set<*>,
    val reduceDetail: Boolean,
    val viewModel: SignalViewModel,
    val animatePulse: Boolean,
    val markerTextStyle: TextStyle,
    val strengthSort: StrengthSort,
    val now: Long,
    val enrichments: SnapshotStateMap<*, *>,
) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope) {
        // This runs on each draw pass. soiRotationState and pulseState are float State holders
        // read while drawing, and enrichments is a snapshot map, so the callee sees their latest
        // values. soiTick, otherTick, softNowMs and now stay fixed.
        liveScreensLambda9(soiTick, soiRotationState, animate, soiItems, otherTick, textMeasurer, textStyle, pulseState, softNowMs, soiRipples, otherRipples, reduceDetail, viewModel, animatePulse, markerTextStyle, strengthSort, now, enrichments, drawScope)
    }
}
