package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.ui.SignalViewModel

// Composable content holding its captured values and forwarding them to TimelineList.
class TimelineListContent(
    val items: List<*>,
    val viewModel: SignalViewModel,
    val onOpen: Function1<*, *>,
    val demoMode: Boolean,
    val showSeenTimes: Boolean,
    val showFleet: Boolean,
    val flashKeys: Set<*>,
    val alertedKeys: Set<*>,
    val subtitleLine: ListLine,
    val titleLine: ListLine,
    val showFrequency: Boolean,
) {

    @Composable
    operator fun invoke() {
        // flashKeys and alertedKeys share Set<*>, and subtitleLine and titleLine share ListLine,
        // so their order must follow TimelineList.
        TimelineList(items, viewModel, onOpen, demoMode, showSeenTimes, showFleet, flashKeys, alertedKeys, subtitleLine, titleLine, showFrequency)
    }
}
