package com.selmerex.signal.ui.screen

/** Index-based key lookup: applies [key] to the item at the given index. */
internal val TimelineItemKey = { key: (Any?) -> Any?, items: List<Any?> ->
    { i: Int -> key(items[i]) }
}
