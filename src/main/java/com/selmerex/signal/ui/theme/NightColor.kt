package com.selmerex.signal.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Whether night mode is on. Defaults to false. */
val LocalNightMode: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Compresses a foreground color toward a narrow band, keeping its alpha.
 *
 * Compute [level] from the perceptual luminance of the foreground, then:
 *   r = clamp(0.40 + 0.60 * level)
 *   g = clamp(0.05 + 0.16 * level)
 *   b = clamp(0.05 + 0.10 * level)
 */
fun nightForegroundArgb(fgArgb: Int): Int {
    val r = (fgArgb shr 16 and 0xff).toFloat()
    val g = (fgArgb shr 8 and 0xff).toFloat()
    val b = (fgArgb and 0xff).toFloat()
    // Rec. 709 luma weights on the raw channel bytes put level in 0..1. White gives level 1, so
    // r=255, g=53, b=38. Black gives 102, 12, 12.
    val level = (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f

    val nr = (0.4f + 0.6f * level).coerceIn(0f, 1f)
    val ng = (0.05f + 0.16f * level).coerceIn(0f, 1f)
    val nb = (0.05f + 0.1f * level).coerceIn(0f, 1f)

    // ushr and the mask keep alpha unsigned, so translucency passes through unchanged.
    val alpha = fgArgb ushr 24 and 0xff
    return (alpha shl 24) or
        (((nr * 255f).toInt() and 0xff) shl 16) or
        (((ng * 255f).toInt() and 0xff) shl 8) or
        ((nb * 255f).toInt() and 0xff)
}

/** Darken a foreground Compose [Color] using the same transform as [nightForegroundArgb]. */
fun Color.asNightForeground(): Color = Color(nightForegroundArgb(toArgb()))

/** Returns the [day] color, or its night counterpart when [night] is true. */
fun nightIf(day: Color, night: Boolean): Color =
    if (night) day.asNightForeground() else day
