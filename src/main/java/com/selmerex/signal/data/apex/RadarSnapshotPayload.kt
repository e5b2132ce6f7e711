/*
 * Describes one place's radar capture, with the devices and routers observed there, as a
 * serializable model whose JSON keys are fixed by the SerialName annotations.
 */
package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RadarSnapshotPayload(
    @SerialName("place_id") val placeId: String,
    @SerialName("place_label") val placeLabel: String,
    @SerialName("place_kind") val placeKind: String,
    @SerialName("captured_at") val capturedAt: Long,
    @SerialName("registration_id") val registrationId: String? = null,
    val devices: List<RadarSnapshotDevice> = emptyList(),
    val routers: List<RadarRouterPayload> = emptyList(),
)
