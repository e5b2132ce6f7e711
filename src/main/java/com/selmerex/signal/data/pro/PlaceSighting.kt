package com.selmerex.signal.data.pro

/** A fingerprint [hash] seen at a place, with its first/last-seen span. */
data class PlaceSighting(
    val hash: String,
    val placeId: String,
    val firstAt: Long,
    val lastAt: Long,
)
