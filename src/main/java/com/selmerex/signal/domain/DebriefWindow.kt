package com.selmerex.signal.domain

import kotlin.ranges.coerceAtLeast

/**
 * The window of time a debrief covers: [startAt] / [endAt] as instants in ms, with an optional [sitName].
 */
public data class DebriefWindow(val startAt: Long, val endAt: Long, val sitName: String? = null) {
    /** Elapsed span in ms, floored to 1 ms. */
    public val durationMs: Long get() = (endAt - startAt).coerceAtLeast(1L)
}
