/*
 * Serializable radar group: a key with its device and place entries; missing hashes or places
 * decode as empty lists, while last_seen_at and provisional must be present.
 */
package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RadarGroupPayload(
    val key: String,
    val hashes: List<RadarGroupDevicePayload> = emptyList(),
    val places: List<RadarGroupPlacePayload> = emptyList(),
    @SerialName("last_seen_at") val lastSeenAt: Long,
    val provisional: Boolean,
)
