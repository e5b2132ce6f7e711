package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One Apex situational alert with its level and version. */
@Serializable
data class ApexAlert(
    val id: String,
    val version: Long,
    val level: String,
    @SerialName("created_at") val createdAt: Long,
)
