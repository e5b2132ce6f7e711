package com.selmerex.signal.data.apex

import kotlinx.serialization.Serializable

/** A named person together with the devices known to belong to them. */
@Serializable
data class RadarKnownPerson(
    val id: String,
    val name: String,
    val devices: List<String> = emptyList(),
)
