package com.selmerex.signal.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Lazy list content holding its captured values and forwarding them to rankedListItems.
class RankedListItems(
    val items: List<*>,
    val query: String,
    val viewModel: SignalViewModel,
    val sparklines: Boolean,
    val compact: Boolean,
    val onOpen: Function1<*, *>,
    val sort: StrengthSort,
    val windowMs: Long,
    val showBar: Boolean,
    val showNewAge: Boolean,
    val showFleet: Boolean,
    val showFrequency: Boolean,
    val showSeenTimes: Boolean,
    val flashKeys: Set<*>,
    val titleLine: ListLine,
    val subtitleLine: ListLine,
    val demoMode: Boolean,
    val alertedKeys: Set<*>,
    val nowState: MutableLongState,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // flashKeys and alertedKeys are Sets fixed when this object was built.
        // nowState is read through its State holder each time the list is built. With
        // five Booleans in a row, a misplaced flag still type-checks.
        rankedListItems(items, query, viewModel, sparklines, compact, onOpen, sort, windowMs, showBar, showNewAge, showFleet, showFrequency, showSeenTimes, flashKeys, titleLine, subtitleLine, demoMode, alertedKeys, nowState, scope)
    }
}
