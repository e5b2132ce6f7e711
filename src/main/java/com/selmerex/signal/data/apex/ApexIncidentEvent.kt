package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Incident event body: when it happened ([at]), what [kind] of incident it is, and an
 * optional [note] that defaults to `""`.
 */
@Serializable
data class ApexIncidentEvent(
    @SerialName("at") val at: Long,
    @SerialName("kind") val kind: String,
    @SerialName("note") val note: String = "",
)
