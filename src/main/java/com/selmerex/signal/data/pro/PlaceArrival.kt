package com.selmerex.signal.data.pro

import com.selmerex.signal.pro.RadarPlace

/** What [PlaceRegistry.arrive] resolved. */
data class PlaceArrival(
    /** Stable place id — the registry key. */
    val placeId: String,
    val place: RadarPlace,
    /** True when the spot has no state yet (unnamed; the caller prompts). */
    val pendingName: Boolean,
)
