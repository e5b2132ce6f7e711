package com.selmerex.signal.ui.screen

/** Default content type: none. */
private val TimelineItemsNoContentType: (Any?) -> Any? = { null }
