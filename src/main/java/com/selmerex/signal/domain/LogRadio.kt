package com.selmerex.signal.domain

/**
 * One radio replayed from the log: identity, when it was heard, and its loudest located hear
 * ([lat]/[lon] null when no hear carried a fix).
 */
data class LogRadio(
    val key: String,
    val mac: String,
    val kind: RadioKind,
    val name: String = "",
    val vendor: String? = null,
    val fleetIds: List<String> = emptyList(),
    val firstSeen: Long = 0L,
    val lastSeen: Long = 0L,
    val hits: Int = 0,
    /** Strongest RSSI heard, 0 when none was measured. */
    val rssi: Int = 0,
    val lat: Double? = null,
    val lon: Double? = null,
    val channel: Int = 0,
)
