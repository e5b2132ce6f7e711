/*
 * Follows one pointer gesture from the first down until every pointer lifts. While two or more
 * pointers are pressed, it multiplies the shared zoom by each event's zoom factor and clamps the
 * result with RadarPlot.clampZoom.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.selmerex.signal.domain.RadarPlot

/** Pinch-to-zoom on the radar (more than one pointer). Never consumes a
 *  single-pointer gesture. */
internal suspend fun AwaitPointerEventScope.radarZoomGesture(
    zoomState: MutableFloatState,
) {
    // Does not require an unconsumed down, so the gesture starts even if another handler already
    // took the press.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        if (pressed >= 2) {
            val zoom = event.calculateZoom()
            if (zoom != 1f) {
                zoomState.floatValue = RadarPlot.clampZoom(zoomState.floatValue * zoom)
                event.changes.forEach { it.consume() }
            }
        }
    } while (event.changes.any { it.pressed })
}
