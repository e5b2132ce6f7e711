package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Composable content holding its captured values and forwarding them to OutlineRadioRowBody.
class OutlineRadioRowContent(
    val item: Sighting,
    val viewModel: SignalViewModel,
    val onClick: Function1<*, *>,
    val sort: StrengthSort,
    val windowMs: Long,
    val showBar: Boolean,
    val showNewAge: Boolean,
    val showFleet: Boolean,
    val showFrequency: Boolean,
    val showSeenTimes: Boolean,
    val nowMs: Long,
    val flashKeys: Set<*>,
    val titleLine: ListLine,
    val subtitleLine: ListLine,
    val demoMode: Boolean,
    val alertedKeys: Set<*>,
) {

    @Composable
    operator fun invoke() {
        // flashKeys and alertedKeys are both Set<*>, and titleLine and subtitleLine are both
        // ListLine. Only their positions tell the callee which is which, so keep them in the same
        // order as OutlineRadioRowBody.
        OutlineRadioRowBody(item, viewModel, onClick, sort, windowMs, showBar, showNewAge, showFleet, showFrequency, showSeenTimes, nowMs, flashKeys, titleLine, subtitleLine, demoMode, alertedKeys)
    }
}
