/*
 * Draws one row of the ranked list. For a lazy item index it takes that Sighting from items and
 * passes it to DeviceRow, with the display options and callbacks captured at construction.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

/**
 * Every field except nowState is fixed at construction, and nowState's value is read on each call,
 * so changed settings need a new instance.
 */
internal class RankedItemContent(
    private val items: List<Sighting>,
    private val vm: SignalViewModel,
    private val sparklines: Boolean,
    private val compact: Boolean,
    private val onOpen: (Sighting) -> Unit,
    private val sort: StrengthSort,
    private val windowMs: Long,
    private val showBar: Boolean,
    private val showNewAge: Boolean,
    private val showFleet: Boolean,
    private val showFrequency: Boolean,
    private val showSeenTimes: Boolean,
    private val flashKeys: Set<String>,
    private val titleLine: ListLine,
    private val subtitleLine: ListLine,
    private val demoMode: Boolean,
    private val alertedKeys: Set<String>,
    private val nowState: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, so the item count given to the lazy list must equal
        // items.size.
        val device = items[index]
        // Arguments are positional and must follow DeviceRow's parameter order. Reading
        // nowState here recomposes the row when the clock changes. The flash and alert flags
        // test membership of the row's key.
        DeviceRow(
            device, vm, sparklines, compact, onOpen, sort, windowMs,
            showBar, showNewAge, showFleet, showFrequency, showSeenTimes,
            nowState.longValue,
            device.key in flashKeys,
            titleLine, subtitleLine,
            demoMode,
            device.key in alertedKeys,
        )
    }
}
