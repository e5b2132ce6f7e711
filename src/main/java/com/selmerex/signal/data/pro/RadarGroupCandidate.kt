package com.selmerex.signal.data.pro

/** A radar group candidate. */
data class RadarGroupCandidate(
    val key: String,
    val devices: List<ProFingerprint>,
    val places: List<RadarGroupPlace>,
    val lastSeenAt: Long,
    val provisional: Boolean,
)
