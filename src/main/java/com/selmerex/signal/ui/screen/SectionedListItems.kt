package com.selmerex.signal.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Lazy list content holding its captured values and forwarding them to sectionedListItems.
class SectionedListItems(
    val soiItems: List<*>,
    val otherItems: List<*>,
    val noDb: Boolean,
    val viewModel: SignalViewModel,
    val query: String,
    val soiAll: List<*>,
    val matchingOther: Int,
    val soiHidden: Int,
    val limit: State<*>,
    val onOpen: Function1<*, *>,
    val sort: StrengthSort,
    val windowMs: Long,
    val showFleet: Boolean,
    val showFrequency: Boolean,
    val showSeenTimes: Boolean,
    val showBar: Boolean,
    val filterOn: Boolean,
    val flashKeys: Set<*>,
    val titleLine: ListLine,
    val subtitleLine: ListLine,
    val demoMode: Boolean,
    val alertedKeys: Set<*>,
    val nowState: MutableLongState,
    val searchState: State<*>,
) : (LazyListScope) -> Unit {

    /**
     * The plain captured values stay as they were when this object was built. limit,
     * nowState and searchState are State holders, so the callee can read their
     * current values when the list is built.
     */
    override fun invoke(scope: LazyListScope) {
        // Many neighbouring Booleans and Sets share a type, so a reordered argument would still
        // type-check.
        sectionedListItems(soiItems, otherItems, noDb, viewModel, query, soiAll, matchingOther, soiHidden, limit, onOpen, sort, windowMs, showFleet, showFrequency, showSeenTimes, showBar, filterOn, flashKeys, titleLine, subtitleLine, demoMode, alertedKeys, nowState, searchState, scope)
    }
}
