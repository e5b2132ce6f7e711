package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Composable content holding its captured values and forwarding them to DeviceRowBody.
class DeviceRowContent(
    val item: Sighting,
    val viewModel: SignalViewModel,
    val sparklines: Boolean,
    val compact: Boolean,
    val onClick: Function1<*, *>,
    val sort: StrengthSort,
    val windowMs: Long,
    val showBar: Boolean,
    val showNewAge: Boolean,
    val showFleet: Boolean,
    val showFrequency: Boolean,
    val showSeenTimes: Boolean,
    val now: Long,
    val flash: Boolean,
    val titleLine: ListLine,
    val subtitleLine: ListLine,
    val demoMode: Boolean,
    val alerted: Boolean,
) {

    @Composable
    operator fun invoke() {
        // sparklines, compact and the other Booleans are passed by position, so swapping two would
        // still type-check but change behaviour.
        DeviceRowBody(item, viewModel, sparklines, compact, onClick, sort, windowMs, showBar, showNewAge, showFleet, showFrequency, showSeenTimes, now, flash, titleLine, subtitleLine, demoMode, alerted)
    }
}
