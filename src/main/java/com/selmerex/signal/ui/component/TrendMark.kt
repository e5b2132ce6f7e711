/*
 * Turns a signal trend into one small glyph whose screen-reader text states the direction in
 * words, so the arrow is not read out as a bare symbol.
 */
package com.selmerex.signal.ui.component

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.selmerex.signal.domain.RssiTrend

/** An arrow for the signal's trend: up when it grows, down when it fades; nothing when unknown. */
@Composable
fun TrendMark(trend: RssiTrend) {
    val (mark, description) = when (trend) {
        RssiTrend.RISING -> "\u25B2" to "getting closer"
        RssiTrend.FALLING -> "\u25BC" to "moving away"
        RssiTrend.STEADY -> "\u25AC" to "steady"
        // Returning here leaves the composable before any Text is emitted, so an unknown trend
        // takes no space in the row.
        RssiTrend.UNKNOWN -> return
    }
    Text(
        mark,
        modifier = Modifier.semantics { contentDescription = description },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}
