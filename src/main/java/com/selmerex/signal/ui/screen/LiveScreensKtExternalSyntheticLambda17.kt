package com.selmerex.signal.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Lazy list content holding its captured values and forwarding them to liveScreensLambda17.
class LiveScreensKtExternalSyntheticLambda17(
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
    val strengthSort: StrengthSort,
    val now: Long,
    val soiSectionAlways: Boolean,
    val showWide: Boolean,
    val showSoiSection: Boolean,
    val showDisp: Boolean,
    val showFiltered: Boolean,
    val soiExpanded: Set<*>,
    val primary: ListLine,
    val secondary: ListLine,
    val showCoords: Boolean,
    val otherExpanded: Set<*>,
    val viewDebouncedNowState: MutableLongState,
    val searchReadyState: State<*>,
) : (LazyListScope) -> Unit {

    /**
     * The plain captured values stay as they were when this object was built. limit,
     * viewDebouncedNowState and searchReadyState are State holders, so the callee can read their
     * current values when the list is built.
     */
    override fun invoke(scope: LazyListScope) {
        // Many neighbouring Booleans and Sets share a type, so a reordered argument would still
        // type-check.
        liveScreensLambda17(soiItems, otherItems, noDb, viewModel, query, soiAll, matchingOther, soiHidden, limit, onOpen, strengthSort, now, soiSectionAlways, showWide, showSoiSection, showDisp, showFiltered, soiExpanded, primary, secondary, showCoords, otherExpanded, viewDebouncedNowState, searchReadyState, scope)
    }
}
