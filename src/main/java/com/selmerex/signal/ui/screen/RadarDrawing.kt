package com.selmerex.signal.ui.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Draw callback holding its captured values and forwarding them to drawRadar.
class RadarDrawing(
    val decayMs: Long,
    val sweepState: MutableFloatState,
    val animate: Boolean,
    val items: List<*>,
    val labelLimit: Long,
    val textMeasurer: TextMeasurer,
    val textStyle: TextStyle,
    val zoomState: MutableFloatState,
    val nowMs: Long,
    val flashKeys: Set<*>,
    val alertedKeys: Set<*>,
    val reduceDetail: Boolean,
    val viewModel: SignalViewModel,
    val animatePulse: Boolean,
    val markerTextStyle: TextStyle,
    val sort: StrengthSort,
    val windowMs: Long,
    val labels: SnapshotStateMap<*, *>,
) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope) {
        // This runs on each draw pass. sweepState and zoomState are float State holders
        // read while drawing, and labels is a snapshot map, so the callee sees their latest
        // values. decayMs, labelLimit, nowMs and windowMs stay fixed.
        drawRadar(decayMs, sweepState, animate, items, labelLimit, textMeasurer, textStyle, zoomState, nowMs, flashKeys, alertedKeys, reduceDetail, viewModel, animatePulse, markerTextStyle, sort, windowMs, labels, drawScope)
    }
}
