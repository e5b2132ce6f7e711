package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

// Composable content holding its captured values and forwarding them to liveScreensLambda5.
class LiveScreensKtExternalSyntheticLambda5(
    val filtered: List<*>,
    val viewModel: SignalViewModel,
    val onOpen: Function1<*, *>,
    val showHeader: Boolean,
    val showRemove: Boolean,
    val strengthSort: StrengthSort,
    val now: Long,
    val showInfo: Boolean,
    val showNavigate: Boolean,
    val query: String,
    val soiSectionAlways: Boolean,
    val showWide: Boolean,
    val showSoiSection: Boolean,
    val showDisp: Boolean,
    val soiExpanded: Set<*>,
    val otherExpanded: Set<*>,
    val showCoords: Boolean,
    val leftText: ListLine,
    val rightText: ListLine,
    val showExtra: Boolean,
) {

    @Composable
    operator fun invoke() {
        // Here showCoords comes before leftText and rightText, not after them as in
        // the neighbouring forwarders, so the argument lists cannot be swapped between them.
        liveScreensLambda5(filtered, viewModel, onOpen, showHeader, showRemove, strengthSort, now, showInfo, showNavigate, query, soiSectionAlways, showWide, showSoiSection, showDisp, soiExpanded, otherExpanded, showCoords, leftText, rightText, showExtra)
    }
}
