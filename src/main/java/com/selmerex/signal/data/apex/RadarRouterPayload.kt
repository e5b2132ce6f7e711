package com.selmerex.signal.data.apex

import kotlinx.serialization.Serializable

/**
 * A router identified by its hash, with its vendor and signal strength.
 */
@Serializable
data class RadarRouterPayload(
    val hash: String,
    val vendor: String = "",
    val rssi: Int,
)
