/*
 * Collects lazy-list layout snapshots. When the list has items but none are visible, it scrolls to
 * the last item if pinEnd is set, or to the first item otherwise, and marks that edge as sticky.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class RankedScrollCollector(
    private val pinEnd: Boolean,
    private val listState: LazyListState,
    private val stickToEnd: MutableState<Boolean>,
    private val stickToTop: MutableState<Boolean>,
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(info: LazyListLayoutInfo) {
        // Items exist but none are visible: jump back to the pinned edge.
        if (info.totalItemsCount > 0 && info.visibleItemsInfo.isEmpty()) {
            if (pinEnd) {
                // Scrolls to the last index, for example index 4 when there are 5 items.
                listState.scrollToItem((info.totalItemsCount - 1).coerceAtLeast(0))
                stickToEnd.value = true
            } else {
                listState.scrollToItem(0)
                // Only the flag for the pinned edge is set; the other flag is left unchanged.
                stickToTop.value = true
            }
        }
    }
}
