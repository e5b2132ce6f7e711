package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Heartbeat body: lightweight presence + health. `scanning` reports whether scanning
 * is active; `place_label` is an optional label; `battery` is `null` when no level is known.
 */
@Serializable
data class ApexHeartbeat(
    @SerialName("battery") val battery: Int?,
    @SerialName("scanning") val scanning: Boolean,
    @SerialName("place_label") val placeLabel: String?,
    @SerialName("app_version") val appVersion: String,
)
