package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire model for one incident.
 *
 * Multi-word fields are serialized in snake_case; the collection and origin
 * fields are optional and fall back to empty/null/0 when absent.
 */
@Serializable
data class ApexIncidentPayload(
    @SerialName("local_id") val localId: String,
    @SerialName("fingerprint_hash") val fingerprintHash: String,
    val mode: String,
    val tier: String,
    val score: Int,
    @SerialName("first_at") val firstAt: Long,
    @SerialName("last_at") val lastAt: Long,
    val factors: Map<String, Int> = emptyMap(),
    val places: List<ApexIncidentPlace> = emptyList(),
    val events: List<ApexIncidentEvent> = emptyList(),
    // Optional origin place of the incident; null when not provided.
    @SerialName("origin_place_id") val originPlaceId: String? = null,
    @SerialName("origin_label") val originLabel: String? = null,
    @SerialName("origin_visits") val originVisits: Int = 0,
)
