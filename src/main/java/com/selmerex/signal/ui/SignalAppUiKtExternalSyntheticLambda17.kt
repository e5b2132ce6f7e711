package com.selmerex.signal.ui

import androidx.compose.runtime.Composer
import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.ListSort
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.domain.ViewMode

/**
 * Holds every argument of one restartContent call so the same content can be rerun later; invoke
 * supplies only the Composer and the Int, which go last.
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
    val onFirstChange: Function1<*, *>,
    val onPairChange: Function2<*, *, *>,
    val onSecondChange: Function1<*, *>,
    val onThirdChange: Function1<*, *>,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val onFourthChange: Function1<*, *>,
    val onFifthChange: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 and p2 are cast without checks, so anything other than a Composer and an Int throws
        // ClassCastException.
        return SignalAppUiKt.restartContent(
            scale, viewMode, strengthSort, listSort, firstCount, secondCount, firstFlag, secondFlag, thirdFlag,
            fourthFlag, firstLine, secondLine, onFirstChange, onPairChange, onSecondChange, onThirdChange,
            firstAction, secondAction, thirdAction, fourthAction, onFourthChange, onFifthChange, changed, changed1,
            defaults, p1 as Composer, p2 as Int
        )
    }
}
