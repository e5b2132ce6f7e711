/*
 * Bundles the view picker's display settings and change callbacks into one object whose invoke
 * call renders ViewPickerBody with them. Every value is fixed at construction, so a later call
 * draws the same state and routes changes to the same callbacks unless a new instance is built.
 */
package com.selmerex.signal.ui

import androidx.compose.runtime.Composable
import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.ListSort
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.domain.ViewMode

/**
 * Holds every argument of one [ViewPickerBody] call so the same content can be rerun later.
 */
class ViewPickerContent(
    val pageHeightDp: Float,
    val viewMode: ViewMode,
    val strengthSort: StrengthSort,
    val listSort: ListSort,
    val averageWindowSec: Int,
    val decaySec: Int,
    val showRssiBar: Boolean,
    val showFleetName: Boolean,
    val showFreq: Boolean,
    val showSeen: Boolean,
    val titleLine: ListLine,
    val subLine: ListLine,
    val onModeChange: (ViewMode) -> Unit,
    val onStrengthSort: (StrengthSort, Int) -> Unit,
    val onListSort: (ListSort) -> Unit,
    val onDecay: (Int) -> Unit,
    val onRssiBar: () -> Unit,
    val onFleetName: () -> Unit,
    val onFreq: () -> Unit,
    val onSeen: () -> Unit,
    val onTitleLine: (ListLine) -> Unit,
    val onSubLine: (ListLine) -> Unit,
) {
    /**
     * Being an operator invoke, an instance can be rendered as content() from any composable
     * scope.
     */
    @Composable
    operator fun invoke() {
        // Arguments go by position, so their order must track ViewPickerBody's parameter list;
        // swapping two of the same type, such as the two ListLine values, would still compile.
        ViewPickerBody(
            pageHeightDp, viewMode, strengthSort, listSort, averageWindowSec, decaySec, showRssiBar, showFleetName, showFreq,
            showSeen, titleLine, subLine, onModeChange, onStrengthSort, onListSort, onDecay,
            onRssiBar, onFleetName, onFreq, onSeen, onTitleLine, onSubLine,
        )
    }
}
