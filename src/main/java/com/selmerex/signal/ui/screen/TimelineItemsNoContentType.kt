package com.selmerex.signal.ui.screen

/** Default content type: none. */
internal val TimelineItemsNoContentType: (Any?) -> Any? = { null }
