package com.selmerex.signal.domain

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * A signature's telemetry recipe: where a matching radio's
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
) {
    /** The [fields] read out of [s]'s frame, name to value; a field past the frame's end is left out. */
    fun read(s: Sighting): Map<String, String> {
        val hex = when (source) {
            DecodeSource.MANUFACTURER_DATA -> s.manufacturerId?.takeIf { it == companyId }?.let { id ->
                (if (includeCompanyId) "%02X%02X".format(id and 0xFF, id shr 8) else "") + s.manufacturerDataHex
            }
            DecodeSource.SERVICE_DATA -> s.facts.serviceData.firstOrNull { serviceUuid != null && MatchRule.shortUuid(it.uuid) == MatchRule.shortUuid(serviceUuid) }?.dataHex
            DecodeSource.UNSUPPORTED -> null
        } ?: return emptyMap()
        val frame = hex.chunked(2).map { it.toInt(16) }
        return fields.mapNotNull { f -> f.read(frame)?.let { f.name to it } }.toMap()
    }
}
