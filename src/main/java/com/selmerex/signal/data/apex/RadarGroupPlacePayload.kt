/*
 * Holds one place's id, label, kind and visit count for kotlinx serialization.
 */
package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys place_id, label and kind map onto renamed properties.
 */
@Serializable
data class RadarGroupPlacePayload(
    @SerialName("place_id")
    val placeId: String,
    @SerialName("label")
    val placeLabel: String,
    @SerialName("kind")
    val placeKind: String,
    val visits: Int
)
