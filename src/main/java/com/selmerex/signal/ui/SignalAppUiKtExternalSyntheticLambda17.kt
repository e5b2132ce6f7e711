package com.selmerex.signal.ui

import androidx.compose.runtime.Composable
import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.ListSort
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.domain.ViewMode

/**
 * Holds every argument of one restartContent call so the same content can be rerun later.
 */
class SignalAppUiKtExternalSyntheticLambda17(
    val scale: Float,
    val viewMode: ViewMode,
    val strengthSort: StrengthSort,
    val listSort: ListSort,
    val firstCount: Int,
    val secondCount: Int,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val firstLine: ListLine,
    val secondLine: ListLine,
    val onFirstChange: (ViewMode) -> Unit,
    val onPairChange: (StrengthSort, Int) -> Unit,
    val onSecondChange: (ListSort) -> Unit,
    val onThirdChange: (Int) -> Unit,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val onFourthChange: (ListLine) -> Unit,
    val onFifthChange: (ListLine) -> Unit,
) {
    @Composable
    operator fun invoke() {
        restartContent(
            scale, viewMode, strengthSort, listSort, firstCount, secondCount, firstFlag, secondFlag, thirdFlag,
            fourthFlag, firstLine, secondLine, onFirstChange, onPairChange, onSecondChange, onThirdChange,
            firstAction, secondAction, thirdAction, fourthAction, onFourthChange, onFifthChange,
        )
    }
}
