package com.selmerex.signal.data.pro

/** Point-in-time Pro status. */
data class ProStatus(
    val enabled: Boolean,
    val currentPlaceKey: String?,
    val currentPlaceLabel: String?,
    val placePending: Boolean,
    val lastFixAt: Long,
    val openIncidents: Int,
    val fingerprints: Int,
)
