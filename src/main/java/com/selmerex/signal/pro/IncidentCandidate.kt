package com.selmerex.signal.pro

/**
 * One device-incident under evaluation.
 */
data class IncidentCandidate(
    /** Stable fingerprint, or null when none could be formed. */
    val fingerprint: StableFingerprint? = null,
    /** Live-tracking key, when present. */
    val liveKey: String? = null,
    val mode: DetectionMode,
    val score: ScoreResult,
    val places: List<String> = emptyList(),
    /** First and last sighting times. */
    val firstAt: Long = 0,
    val lastAt: Long = 0,
    /** Strongest signal seen; -100 by default. */
    val peakRssi: Int = -100,
)
