/*
 * Picks the TAK feed's destination and shows what the feed is doing. Chip taps and field edits
 * write straight to settings through model.updateSettings. Host and port keep local drafts seeded
 * from settings, so partial or invalid text stays visible without being saved. The status line
 * shows the first case that holds, in this order: paused, error, active, then starting.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.selmerex.signal.data.TakStatus
import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.TakTarget
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SignalOutlinedField

/** Where the TAK feed sends (this phone, LAN multicast or a custom host and port) and what it is doing. */
@Composable
internal fun ColumnScope.TakFeedSettings(settings: AppSettings, model: SignalViewModel, status: TakStatus) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Three fixed targets in this order; a chip is selected when it equals settings.takTarget.
        for ((target, label) in listOf(TakTarget.PHONE to "This phone", TakTarget.MULTICAST to "LAN multicast", TakTarget.CUSTOM to "Custom")) {
            FilterChip(
                selected = settings.takTarget == target,
                onClick = { model.updateSettings { s -> s.copy(takTarget = target) } },
                label = { Text(label) },
            )
        }
    }
    // The fields exist only for CUSTOM. Leaving CUSTOM drops the drafts, so coming back reseeds
    // them from the saved settings.
    if (settings.takTarget == TakTarget.CUSTOM) {
        // Drafts keep what is typed; the saved host is trimmed, and only a port in 1..65535 is saved.
        var host by remember { mutableStateOf(settings.takHost) }
        // Every keystroke saves the trimmed host; a blank field saves an empty host.
        SignalOutlinedField(
            value = host,
            onValueChange = { text -> host = text; model.updateSettings { s -> s.copy(takHost = text.trim()) } },
            label = "Host",
            placeholder = "IPv4 address or hostname",
        )
        // The draft is seeded with the saved port as text.
        var port by remember { mutableStateOf(settings.takPort.toString()) }
        // Non-digits are dropped and the text is capped at 5 digits, so "80a80" becomes "8080" and
        // is saved. "0", "70000" or an empty field stay as drafts while the saved port keeps its
        // old value.
        SignalOutlinedField(
            value = port,
            onValueChange = { text ->
                port = text.filter { it.isDigit() }.take(5)
                port.toIntOrNull()?.takeIf { it in 1..65535 }?.let { p -> model.updateSettings { s -> s.copy(takPort = p) } }
            },
            label = "UDP port",
        )
    }
    // The error colour is used whenever status.error is set, even while the text shows paused.
    Text(
        when {
            // Paused is checked first, so a paused feed hides any error.
            status.paused -> "Paused by Privacy mode."
            status.error != null -> "Not sending to ${status.target}: ${status.error}"
            // Middle dots separate the target, the marker count and the packet count.
            status.active -> "Sending to ${status.target} \u00b7 ${status.markers} markers \u00b7 ${status.sent} packets sent"
            else -> "Starting\u2026"
        },
        color = if (status.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
