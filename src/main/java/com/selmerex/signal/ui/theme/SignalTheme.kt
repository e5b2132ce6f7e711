package com.selmerex.signal.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** Phosphor green of the radar's live contacts and sweep. */
val phosphorActive = Color(0xFF39FF8A)

private val DarkColors = darkColorScheme(
    primary = phosphorActive,
    onPrimary = Color(0xFF00210F),
    secondary = Color(0xFF8FD9AE),
    background = Color(0xFF050A07),
    surface = Color(0xFF0B140F),
    onBackground = Color(0xFFE3F2E8),
    onSurface = Color(0xFFE3F2E8),
    error = Color(0xFFFF6B5E),
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF006D3A),
    secondary = Color(0xFF4F6354),
)

/**
 * The app's Material theme. [darkTheme] picks the dark scheme; [night] turns on the red-shifted
 * night mode that screens read through [LocalNightMode].
 */
@Composable
fun SignalTheme(darkTheme: Boolean = true, night: Boolean = false, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalNightMode provides night) {
        MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
    }
}
