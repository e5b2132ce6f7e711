package com.selmerex.signal.ui.screen

import androidx.compose.runtime.Composable

import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.ui.SignalViewModel

// Composable content holding its captured values and forwarding them to liveScreensLambda22.
class LiveScreensKtExternalSyntheticLambda22(
    val items: List<*>,
    val viewModel: SignalViewModel,
    val onOpen: Function1<*, *>,
    val showHeader: Boolean,
    val showRemove: Boolean,
    val showInfo: Boolean,
    val expandedKeys: Set<*>,
    val hardExpanded: Set<*>,
    val leftText: ListLine,
    val rightText: ListLine,
    val showCoords: Boolean,
) {

    @Composable
    operator fun invoke() {
        // expandedKeys and hardExpanded share Set<*>, and leftText and rightText share ListLine,
        // so their order must follow liveScreensLambda22.
        liveScreensLambda22(items, viewModel, onOpen, showHeader, showRemove, showInfo, expandedKeys, hardExpanded, leftText, rightText, showCoords)
    }
}
