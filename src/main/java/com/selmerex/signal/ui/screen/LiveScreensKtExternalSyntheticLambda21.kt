package com.selmerex.signal.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.ui.SignalViewModel

// Lazy list content holding its captured values and forwarding them to liveScreensLambda21.
class LiveScreensKtExternalSyntheticLambda21(
    val items: List<*>,
    val expanded: Set<*>,
    val onOpen: Function1<*, *>,
    val viewModel: SignalViewModel,
    val leftText: ListLine,
    val showHeader: Boolean,
    val showRemove: Boolean,
    val showInfo: Boolean,
    val softExpanded: Set<*>,
    val now: Long,
    val rightText: ListLine,
    val showCoords: Boolean,
    val calcNowState: MutableLongState,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // calcNowState is a State holder, so the callee sees its value when the list is built.
        // Every other captured value stays as it was when this object was built.
        liveScreensLambda21(items, expanded, onOpen, viewModel, leftText, showHeader, showRemove, showInfo, softExpanded, now, rightText, showCoords, calcNowState, scope)
    }
}
