/*
 * Serializable snapshot request carrying an id; a missing requested_at decodes as 0.
 */
package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApexSnapshotRequest(
    val id: String,
    @SerialName("requested_at") val requestedAt: Long = 0L,
)
