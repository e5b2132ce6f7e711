package com.selmerex.signal.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Lazy list content holding its captured values and forwarding them to liveScreensLambda4.
class LiveScreensKtExternalSyntheticLambda4(
    val items: List<*>,
    val query: String,
    val viewModel: SignalViewModel,
    val showHeader: Boolean,
    val showRemove: Boolean,
    val onOpen: Function1<*, *>,
    val strengthSort: StrengthSort,
    val now: Long,
    val showInfo: Boolean,
    val showNavigate: Boolean,
    val soiSectionAlways: Boolean,
    val showWide: Boolean,
    val showSoiSection: Boolean,
    val snapshotSoi: Set<*>,
    val leftText: ListLine,
    val rightText: ListLine,
    val showCoords: Boolean,
    val snapshotOtherKeys: Set<*>,
    val viewDebouncedNowState: MutableLongState,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // snapshotSoi and snapshotOtherKeys are Sets fixed when this object was built.
        // viewDebouncedNowState is read through its State holder each time the list is built. With
        // five Booleans in a row, a misplaced flag still type-checks.
        liveScreensLambda4(items, query, viewModel, showHeader, showRemove, onOpen, strengthSort, now, showInfo, showNavigate, soiSectionAlways, showWide, showSoiSection, snapshotSoi, leftText, rightText, showCoords, snapshotOtherKeys, viewDebouncedNowState, scope)
    }
}
