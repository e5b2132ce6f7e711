/*
 * Renders one row of a lazy list of sightings. Calling the instance with an item scope and index
 * picks the sighting, works out its signal colour and an animated background, and wraps
 * TimelineRowContent in a clickable rounded Surface. Every display flag, the key sets and the view
 * model are fixed at construction and handed through to the row unchanged; now is a shared
 * MutableLongState that the row receives as is.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.Palette
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.rssiColor
import com.selmerex.signal.ui.theme.LocalNightMode
import com.selmerex.signal.ui.theme.nightIf

class TimelineItemContent(private val items: List<Sighting>, private val flashKeys: Set<String>, private val onOpen: (Sighting) -> Unit, private val vm: SignalViewModel, private val subtitleLine: ListLine, private val demoMode: Boolean, private val showSeenTimes: Boolean, private val showFleet: Boolean, private val alertedKeys: Set<String>, private val window: Long, private val titleLine: ListLine, private val showFrequency: Boolean, private val now: MutableLongState) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie within items' bounds, or the list lookup throws IndexOutOfBoundsException.
        val s = items[i]
        val night = LocalNightMode.current
        // A sighting with any fleet id takes the view model's palette colour for its first fleet
        // id; only one with none falls back to rssiColor of its signal strength. Either choice
        // then goes through nightIf with the current night-mode flag.
        val sigCol = nightIf(s.fleetIds.firstOrNull()?.let { Color(Palette.color(vm.fleetColor(it))) } ?: rssiColor(s.rssi),
            night)
        // While the key is in flashKeys, the background moves to primary at 38% alpha within 90
        // ms; once the key leaves the set, it eases back to surface over 280 ms, so the flash
        // appears quickly and fades slowly.
        val bg by animateColorAsState(
            targetValue = if (s.key in flashKeys) MaterialTheme.colorScheme.primary.copy(alpha = 0.38f)
                          else MaterialTheme.colorScheme.surface,
            animationSpec = tween(if (s.key in flashKeys) 90 else 280),
            label = "alertFlash",
        )
        // A tap anywhere on the full-width row passes this sighting to onOpen.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { onOpen(s) },
            shape = RoundedCornerShape(14.dp),
            color = bg,
        ) { TimelineRowContent(subtitleLine, s, vm, demoMode, showSeenTimes, showFleet, alertedKeys, window, sigCol, titleLine, showFrequency, now) }
    }
}
