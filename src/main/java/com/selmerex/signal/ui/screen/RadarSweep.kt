package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import com.selmerex.signal.domain.RadarPlot
import com.selmerex.signal.ui.theme.nightIf

/** One full turn of the radar sweep, in milliseconds. */
private const val SWEEP_PERIOD_MS = 4_000L

/** Angular length of the fading wedge behind the sweep line, in degrees. */
private const val SWEEP_WEDGE_DEG = 60f

/** A contact fades out over this many degrees after the sweep has passed it. */
private const val CONTACT_FADE_DEG = 300f

/** The sweep angle in degrees (0..360, clockwise on screen), advancing with the frame clock. */
@Composable
fun rememberRadarSweepDegrees(): FloatState {
    val sweep = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        while (true) {
            withInfiniteAnimationFrameMillis { ms ->
                sweep.floatValue = (ms % SWEEP_PERIOD_MS) * 360f / SWEEP_PERIOD_MS
            }
        }
    }
    return sweep
}

/** Screen radius of [rssi] on a radar of [radiusPx]: the radar disc's own mapping, unzoomed. */
fun radarRadius(rssi: Int, radiusPx: Float): Float = RadarPlot.radius(rssi, radiusPx)

/** A stable pseudo-bearing for [hash], in radians, clockwise on screen from the +x axis. */
fun radarAngle(hash: String): Double = Math.toRadians(Math.floorMod(hash.hashCode(), 360).toDouble())

/** How far the sweep has turned past [hash]'s bearing, 0 (just passed) until 360. */
fun sweepBehindDegrees(sweepDeg: Float, hash: String): Float =
    ((sweepDeg - Math.toDegrees(radarAngle(hash)).toFloat()) % 360f + 360f) % 360f

/** Contact brightness, 1 just behind the sweep fading to 0 after [CONTACT_FADE_DEG]. */
fun sweepPaint(behindDeg: Float): Float = (1f - behindDeg / CONTACT_FADE_DEG).coerceIn(0f, 1f)

/** The sweep wedge with its leading edge on the +x axis; the caller rotates it into place. */
fun DrawScope.drawRadarSweep(center: Offset, radius: Float, color: Color, night: Boolean) {
    val tint = nightIf(color, night)
    val steps = 12
    val step = SWEEP_WEDGE_DEG / steps
    for (i in 0 until steps) {
        drawArc(
            color = tint.copy(alpha = 0.28f * (1f - i / steps.toFloat())),
            startAngle = -(i + 1) * step,
            sweepAngle = step,
            useCenter = true,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2, radius * 2),
        )
    }
    drawLine(tint, center, Offset(center.x + radius, center.y), strokeWidth = 2.5f)
}

/**
 * One contact dot: larger when [known], with an outline when [highlighted], a soft [halo] when
 * given, and a [ring] around it (the hit marker).
 */
fun DrawScope.drawRadarContact(
    pos: Offset,
    color: Color,
    known: Boolean,
    highlighted: Boolean,
    halo: Color?,
    ring: Color?,
) {
    val r = if (known) 8f else 6f
    if (halo != null) drawCircle(halo.copy(alpha = 0.25f), r * 2.2f, pos)
    drawCircle(color, r, pos)
    if (highlighted) drawCircle(color, r + 4f, pos, style = Stroke(width = 2f))
    if (ring != null) drawCircle(ring, r + 7f, pos, style = Stroke(width = 2.5f))
}
