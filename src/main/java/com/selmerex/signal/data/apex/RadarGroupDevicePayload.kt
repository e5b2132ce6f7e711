/*
 * Serializable record of one device in a radar group; the JSON key device_class fills deviceClass.
 */
package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RadarGroupDevicePayload(
    val hash: String,
    @SerialName("device_class") val deviceClass: String,
    val label: String,
)
