/*
 * Carries known people and suppressed hashes for serialization.
 */
package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Either key may be absent and then decodes as empty; duplicate suppressed_hashes entries collapse
 * into one.
 */
@Serializable
data class RadarKnownPayload(
    val people: List<RadarKnownPerson> = emptyList(),
    @SerialName("suppressed_hashes")
    val suppressedHashes: Set<String> = emptySet()
)
