package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Composable content holding its captured values and forwarding them to RankedList.
class RankedListContent(
    val filtered: List<*>,
    val viewModel: SignalViewModel,
    val onOpen: Function1<*, *>,
    val sparklines: Boolean,
    val compact: Boolean,
    val sort: StrengthSort,
    val windowMs: Long,
    val showBar: Boolean,
    val showNewAge: Boolean,
    val query: String,
    val showFleet: Boolean,
    val showFrequency: Boolean,
    val showSeenTimes: Boolean,
    val pinEnd: Boolean,
    val flashKeys: Set<*>,
    val alertedKeys: Set<*>,
    val demoMode: Boolean,
    val titleLine: ListLine,
    val subtitleLine: ListLine,
    val paused: Boolean,
) {

    @Composable
    operator fun invoke() {
        // Here demoMode comes before titleLine and subtitleLine, not after them as in
        // the neighbouring forwarders, so the argument lists cannot be swapped between them.
        RankedList(filtered, viewModel, onOpen, sparklines, compact, sort, windowMs, showBar, showNewAge, query, showFleet, showFrequency, showSeenTimes, pinEnd, flashKeys, alertedKeys, demoMode, titleLine, subtitleLine, paused)
    }
}
