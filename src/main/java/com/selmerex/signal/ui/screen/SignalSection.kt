/*
 * Renders the Signal section of a device's detail view. It covers current or last-heard loudness,
 * the session RSSI range, claimed transmit power, channel and frequency, Wi-Fi generation and
 * center frequencies. Per-device values come from the Sighting and radio extras from RadioFacts.
 * Each optional row appears only when its value is present.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selmerex.signal.domain.DeviceExplain
import com.selmerex.signal.domain.RadioFacts
import com.selmerex.signal.domain.Rssi
import com.selmerex.signal.domain.Sighting
import java.text.SimpleDateFormat
import java.util.Date

internal class SignalSection(
    private val device: Sighting,
    private val facts: RadioFacts,
    private val fmt: SimpleDateFormat,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Section(title = "Signal")
        // A gone device has no live reading. Instead of an RSSI explanation it shows the
        // last-heard time, with a dBm value only when Rssi.lastMeasured returns one.
        if (device.gone) {
            Meta(key = "How loud here (RSSI)", detail = "Not available")
            Meta(
                key = "Last heard",
                detail = buildString {
                    // Date reads lastSeen as epoch milliseconds, and the formatting pattern comes
                    // from the caller-supplied SimpleDateFormat.
                    append(fmt.format(Date(device.lastSeen)))
                    val lastMeasuredDbm = Rssi.lastMeasured(device.rssi, device.rssiHistory)
                    if (lastMeasuredDbm != null) append(" at ${lastMeasuredDbm} dBm")
                },
            )
        } else {
            Meta(key = "How loud here (RSSI)", detail = DeviceExplain.rssiExplain(device.rssi))
            Text(
                text = "Closer to 0 dBm is louder here, not a distance.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // This row is shown for both live and gone devices.
        Meta(
            key = "Heard range this session",
            detail = Rssi.sessionRange(device.rssiMin, device.rssiMax, device.rssiHistory),
        )
        val txPowerDbm = facts.txPowerDbm
        if (txPowerDbm != null) {
            Meta(
                key = "Claimed transmit power",
                detail = "$txPowerDbm dBm — how loud it says it transmits, not a distance",
            )
        }
        // Zero counts as absent for both fields, so the row appears when either one is set.
        if (device.channel != 0 || device.frequencyMhz != 0) {
            Meta(
                key = "Channel / frequency",
                detail = buildString {
                    if (device.channel != 0) append("channel ${device.channel}")
                    if (device.frequencyMhz != 0) {
                        // The separator is written only when the channel text came first. For
                        // example, channel 6 with 2437 MHz gives "channel 6  ·  2437 MHz", while
                        // channel 0 with 2437 gives just "2437 MHz".
                        if (isNotEmpty()) append("  ·  ")
                        append("${device.frequencyMhz} MHz")
                    }
                    // The width text lives only inside this row, so it is never shown when both
                    // channel and frequency are zero.
                    val channelWidthDesc = facts.channelWidth
                    if (channelWidthDesc != null) append("  ·  $channelWidthDesc wide")
                },
            )
        }
        val wifiStandardDesc = facts.wifiStandard
        if (wifiStandardDesc != null) {
            Meta(key = "Wi-Fi generation", detail = wifiStandardDesc)
        }
        // Either center frequency alone is enough to show the row. listOfNotNull drops a missing
        // one, so no stray separator appears.
        if (facts.centerFreq0 != null || facts.centerFreq1 != null) {
            Meta(
                key = "Center frequencies",
                detail = listOfNotNull(
                    facts.centerFreq0?.let { "$it MHz" },
                    facts.centerFreq1?.let { "$it MHz" },
                ).joinToString("  ·  "),
            )
        }
    }
}
