package com.selmerex.signal.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.selmerex.signal.domain.Sighting

/**
 * When the radio was heard over the last [window] ms before [now]: a faint rail with a tick in
 * [color] per reading. A reading half a window ago sits mid-rail.
 */
@Composable
fun PresenceTrack(device: Sighting, now: Long, window: Long, color: androidx.compose.ui.graphics.Color) {
    Canvas(Modifier.fillMaxWidth().height(4.dp)) {
        val y = size.height / 2
        drawLine(color.copy(alpha = 0.2f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
        if (window <= 0) return@Canvas
        val start = now - window
        val times = device.rssiHistory.map { it.at } + device.lastSeen
        for (at in times) {
            if (at < start || at > now) continue
            val x = (at - start).toFloat() / window * size.width
            drawLine(color, Offset(x, 0f), Offset(x, size.height), strokeWidth = 2.dp.toPx())
        }
    }
}
