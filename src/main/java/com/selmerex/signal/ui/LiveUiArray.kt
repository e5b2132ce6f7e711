package com.selmerex.signal.ui

import com.selmerex.signal.ArrivalsState
import com.selmerex.signal.domain.Fleet

/** Packs the live UI inputs into one array, in a fixed order. */
internal object LiveUiArray {
    /**
     * Index order is 0 query, 1 fleet, 2 arrivals, 3 selfId.
     */
    fun make(
        query: String,
        fleet: Fleet,
        arrivals: ArrivalsState,
        selfId: Long,
    ): Array<Any> = arrayOf(query, fleet, arrivals, selfId)
}
