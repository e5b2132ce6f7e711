/*
 * Apex wire record for one incident place; ApexIncidentPayloads.build fills both timestamps but
 * leaves rssiPeak null.
 */
package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApexIncidentPlace(
    val label: String,
    @SerialName("first_at") val firstAt: Long? = null,
    @SerialName("last_at") val lastAt: Long? = null,
    @SerialName("rssi_peak") val rssiPeak: Int? = null,
)
