package com.selmerex.signal.domain

/** The sit (a recorded field session) as the screens see it; [open] is the running one, if any. */
data class SitUi(
    /** Id of the sit being recorded now; null when none is. */
    val open: String? = null,
)
