package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel

// Composable content holding its captured values and forwarding them to liveScreensLambda18.
class LiveScreensKtExternalSyntheticLambda18(
    val filtered: List<*>,
    val viewModel: SignalViewModel,
    val ui: SignalUi,
    val onOpen: Function1<*, *>,
    val strengthSort: StrengthSort,
    val now: Long,
    val compact: Boolean,
    val query: String,
    val soiSectionAlways: Boolean,
    val showWide: Boolean,
    val showSoiSection: Boolean,
    val showDisp: Boolean,
    val soiExpanded: Set<*>,
    val otherExpanded: Set<*>,
    val primary: ListLine,
    val secondary: ListLine,
    val showCoords: Boolean,
) {

    @Composable
    operator fun invoke() {
        // The many Boolean and Set arguments share types, so the order must match
        // liveScreensLambda18 exactly.
        liveScreensLambda18(filtered, viewModel, ui, onOpen, strengthSort, now, compact, query, soiSectionAlways, showWide, showSoiSection, showDisp, soiExpanded, otherExpanded, primary, secondary, showCoords)
    }
}
