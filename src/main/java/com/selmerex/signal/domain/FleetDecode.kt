package com.selmerex.signal.domain

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * A manifest's structured fleet-telemetry recipe: where a peer's fleet
 * frame lives ([source]) and the named fields to read out of it ([fields]).
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class FleetDecode(
    @Serializable(with = DecodeSourceSerializer::class)
    val source: DecodeSource,
    val serviceUuid: String? = null,
    val companyId: Int? = null,
    /** Advertise the manufacturer id in `0xFF <id>_le <payload>`; false = headerless `0xFF <payload>`. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val includeCompanyId: Boolean = false,
    val fields: List<DecodeField> = emptyList(),
)
