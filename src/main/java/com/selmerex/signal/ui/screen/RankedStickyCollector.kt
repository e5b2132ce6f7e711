/*
 * Maps each emitted triple onto the sticky flag for the pinned edge and leaves the other flag
 * untouched.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class RankedStickyCollector(
    private val pinEnd: Boolean,
    private val stickToEnd: MutableState<Boolean>,
    private val stickToTop: MutableState<Boolean>,
) : FlowCollector<Triple<Boolean, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Boolean>) {
        val (fromMe, nearAnchor, nearBottom) = value
        if (pinEnd) {
            // When fromMe is true the flag follows nearBottom and can be cleared; otherwise
            // nearBottom can only set it.
            if (fromMe) stickToEnd.value = nearBottom else if (nearBottom) stickToEnd.value = true
        } else {
            if (fromMe) stickToTop.value = nearAnchor else if (nearAnchor) stickToTop.value = true
        }
    }
}
