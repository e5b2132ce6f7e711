package com.selmerex.signal.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.ui.SignalViewModel

// Lazy list content holding its captured values and forwarding them to timelineListItems.
class TimelineListItems(
    val items: List<*>,
    val flashKeys: Set<*>,
    val onOpen: Function1<*, *>,
    val viewModel: SignalViewModel,
    val subtitleLine: ListLine,
    val demoMode: Boolean,
    val showSeenTimes: Boolean,
    val showFleet: Boolean,
    val alertedKeys: Set<*>,
    val window: Long,
    val titleLine: ListLine,
    val showFrequency: Boolean,
    val nowState: MutableLongState,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // nowState is a State holder, so the callee sees its value when the list is built.
        // Every other captured value stays as it was when this object was built.
        timelineListItems(items, flashKeys, onOpen, viewModel, subtitleLine, demoMode, showSeenTimes, showFleet, alertedKeys, window, titleLine, showFrequency, nowState, scope)
    }
}
