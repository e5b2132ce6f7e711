package com.selmerex.signal.ui.screen

/** Index-based content type lookup: applies [contentType] to the item at the given index. */
internal val TimelineItemContentType = { contentType: (Any?) -> Any?, items: List<Any?> ->
    { i: Int -> contentType(items[i]) }
}
