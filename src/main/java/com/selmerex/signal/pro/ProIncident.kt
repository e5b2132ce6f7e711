package com.selmerex.signal.pro

/**
 * By default status is OPEN, every timestamp is 0, and originVisits is 0 with a null
 * originPlaceId.
 */
data class ProIncident(
    val id: String,
    val fingerprintHash: String? = null,
    val liveKey: String? = null,
    val mode: DetectionMode,
    val tier: IncidentTier,
    val score: Int,
    val factors: Map<String, Int> = emptyMap(),
    val status: IncidentStatus = IncidentStatus.OPEN,
    val firstAt: Long = 0L,
    val lastAt: Long = 0L,
    val lastAlertAt: Long = 0L,
    val suppressedUntil: Long? = null,
    val places: List<String> = emptyList(),
    val createdAt: Long = 0L,
    /** Id of the local regular this incident originated at, if any. */
    val originPlaceId: String? = null,
    /** Human-readable label for [originPlaceId]. */
    val originLabel: String? = null,
    /** Visit count of the fingerprint at [originPlaceId]. */
    val originVisits: Int = 0,
)
