package com.selmerex.signal.data.pro

/** Per-place aggregates. */
data class PlaceStat(val placeId: String, val firstAt: Long, val lastAt: Long, val peakRssi: Int)
