package com.selmerex.signal.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.selmerex.signal.domain.FilterState

// Keeps the slider value in step with the filter unless the user is dragging it.
fun syncRssiDrag(f: FilterState, rssiDragging: MutableState<Boolean>, rssiDrag: MutableIntState) {
    // This is skipped while dragging so a stale rssiMin cannot snap the slider back mid-drag.
    if (!rssiDragging.value) {
        rssiDrag.intValue = f.rssiMin
    }
}
