/*
 * Holds one device entry decoded from a serialized radar snapshot, mapping the snake_case keys
 * device_class and person_id onto properties.
 */
package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only vendor and personId may be absent from the input; any other missing key makes decoding
 * fail.
 */
@Serializable
data class RadarSnapshotDevice(
    val hash: String,
    val strength: String,
    @SerialName("device_class") val deviceClass: String,
    val vendor: String = "",
    val rssi: Int,
    @SerialName("person_id") val personId: String? = null,
    val verdict: String,
)
