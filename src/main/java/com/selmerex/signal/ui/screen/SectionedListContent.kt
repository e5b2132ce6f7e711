package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel

// Composable content holding its captured values and forwarding them to SectionedList.
class SectionedListContent(
    val filtered: List<*>,
    val viewModel: SignalViewModel,
    val ui: SignalUi,
    val onOpen: Function1<*, *>,
    val sort: StrengthSort,
    val windowMs: Long,
    val compact: Boolean,
    val query: String,
    val showFleet: Boolean,
    val showFrequency: Boolean,
    val showSeenTimes: Boolean,
    val showBar: Boolean,
    val flashKeys: Set<*>,
    val alertedKeys: Set<*>,
    val titleLine: ListLine,
    val subtitleLine: ListLine,
    val demoMode: Boolean,
) {

    @Composable
    operator fun invoke() {
        // The many Boolean and Set arguments share types, so the order must match
        // SectionedList exactly.
        SectionedList(filtered, viewModel, ui, onOpen, sort, windowMs, compact, query, showFleet, showFrequency, showSeenTimes, showBar, flashKeys, alertedKeys, titleLine, subtitleLine, demoMode)
    }
}
