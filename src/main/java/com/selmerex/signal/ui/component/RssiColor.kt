package com.selmerex.signal.ui.component

import androidx.compose.ui.graphics.Color
import com.selmerex.signal.domain.Rssi

/**
 * The colour of a signal strength: green from -55 dBm, yellow from -70, orange from -85, red
 * below; grey when not measured (0).
 */
fun rssiColor(rssi: Int): Color = when {
    !Rssi.measured(rssi) -> Color(0xFF8A8F8C)
    rssi >= -55 -> Color(0xFF39FF8A)
    rssi >= -70 -> Color(0xFFD7E35A)
    rssi >= -85 -> Color(0xFFFFA14A)
    else -> Color(0xFFFF6B5E)
}
