/*
 * Wraps a list of group payloads for serialization.
 */
package com.selmerex.signal.data.apex

import kotlinx.serialization.Serializable

/**
 * A missing groups key decodes as an empty list.
 */
@Serializable
data class RadarGroupsPayload(
    val groups: List<RadarGroupPayload> = emptyList()
)
