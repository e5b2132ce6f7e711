package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composer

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
    val dirty: Int,
    val dirty1: Int,
    val dirty2: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changedFlags: Int) {
        // dirty, dirty1 and dirty2 are captured Ints passed on unchanged ahead of the composer and
        // changedFlags. The many Boolean and Set arguments share types, so the order must match
        // liveScreensLambda18 exactly.
        liveScreensLambda18(filtered, viewModel, ui, onOpen, strengthSort, now, compact, query, soiSectionAlways, showWide, showSoiSection, showDisp, soiExpanded, otherExpanded, primary, secondary, showCoords, dirty, dirty1, dirty2, composer, changedFlags)
    }
}
