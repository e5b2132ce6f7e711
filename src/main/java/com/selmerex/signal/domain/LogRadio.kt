package com.selmerex.signal.domain

/**
 * One radio as replayed from the log: what its rows say together. [bestRssi] is the strongest
 * reading; [lat]/[lon] come from the first row with a location, moved to each later located row
 * that is a new best (null when no row had one).
 */
data class LogRadio(
    val mac: String,
    val kind: RadioKind,
    val name: String,
    val vendor: String?,
    val firstSeen: Long,
    val lastSeen: Long,
    /** Rows of the log that name this radio. */
    val rows: Int,
    val bestRssi: Int,
    val lat: Double?,
    val lon: Double?,
    val manufacturerId: Int?,
    val serviceUuids: List<String>,
    /** Wi-Fi channel of the latest row that knew it; 0 when none did. */
    val channel: Int = 0,
)
