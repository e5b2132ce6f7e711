/*
 * Renders one device sighting as a timeline row: a header with class badge, a one-line title,
 * trend mark and RSSI readout, then an optional subtitle, seen times, chips and a presence track.
 * Fleet names, kinds, watch labels and the attention and observer-note flags come from the view
 * model, while the texts come from the Sighting's own helpers. The subtitleLine choice decides
 * where status crumbs go: into the title when it is NONE, otherwise into a separate subtitle.
 * Reading now.longValue during composition subscribes the row, so each tick recomposes the seen
 * times and presence track.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.ui.RadioClassBadge
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.PresenceTrack
import com.selmerex.signal.ui.component.TrendMark

/**
 * One timeline row: class badge, title line, RSSI readout, optional subtitle and seen times,
 * fleet chips and a presence track.
 */
@Composable
internal fun TimelineRowContent(
    subtitleLine: ListLine,
    device: Sighting,
    vm: SignalViewModel,
    demoMode: Boolean,
    showSeenTimes: Boolean,
    showFleet: Boolean,
    alertedKeys: Set<String>,
    window: Long,
    color: Color,
    titleLine: ListLine,
    showFrequency: Boolean,
    now: MutableLongState
) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge kind comes only from the first fleet id; with no fleet ids the kind passed
            // is null.
            RadioClassBadge(device.fleetIds.firstOrNull()?.let { vm.fleetKind(it) }, color)
            Spacer(Modifier.width(8.dp))
            // Title line; the MAC is redacted in demo mode.
            val fleetNames = device.fleetIds.map { vm.fleetName(it) }
            val watchLabel = vm.watchLabelFor(device.key)
            val crumbs = device.statusCrumbs()
            var title = MacUtil.redactMacIn(device.listLineText(titleLine, fleetNames, watchLabel), device.mac, demoMode)
            // Without a subtitle line, the status crumbs are appended to the title.
            if (subtitleLine == ListLine.NONE && crumbs.isNotEmpty()) {
                // Two spaces separate title and crumbs, so title "Tag" with crumbs "idle" gives
                // "Tag  idle"; an empty title yields the crumbs alone with no leading gap.
                title = if (title.isNotEmpty()) "$title  $crumbs" else crumbs
            }
            // weight(1f) gives the title only the width left over, so the trend mark and readout
            // stay visible while a long title is cut with an ellipsis.
            Text(
                title,
                Modifier.weight(1f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TrendMark(device.rssiTrend())
            Spacer(Modifier.width(6.dp))
            Column(horizontalAlignment = Alignment.End) {
                Text("${device.rssi} dBm", color = color, fontFamily = FontFamily.Monospace)
                // radioFactLine can return null, in which case no second line appears even when
                // showFrequency is on.
                if (showFrequency) radioFactLine(device)?.let { facts ->
                    Text(
                        facts,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
        if (subtitleLine != ListLine.NONE) {
            // Fleet names and the watch label are computed again because the header's values are
            // local to the Row lambda.
            val fleetNames = device.fleetIds.map { vm.fleetName(it) }
            val watchLabel = vm.watchLabelFor(device.key)
            RadioKindSubtitle(
                device.kind,
                listSubtitle(device, subtitleLine, fleetNames, demoMode, watchLabel)
            )
        }
        if (showSeenTimes) {
            Text(
                seenTimesLabel(device, now = now.longValue),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        val starred = vm.hasAttention(device)
        val observed = vm.hasObserverNote(device)
        val tagged = showFleet && device.fleetIds.isNotEmpty()
        val alerted = device.key in alertedKeys
        // The chip block shows when any flag holds or the device has live decode text, and its
        // spacer appears only with it.
        if (starred || observed || tagged || alerted || device.liveDecode.isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            // Fleet chips under the signal readout.
            FleetNameChips(device, vm, starred, tagged, alerted, observed)
        }
        Spacer(Modifier.height(6.dp))
        // The presence track is always drawn, sharing the readout color and the given time window.
        PresenceTrack(device, now.longValue, window, color)
    }
}
