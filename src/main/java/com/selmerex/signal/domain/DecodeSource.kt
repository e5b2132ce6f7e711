package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

/** Where a [FleetDecode] finds its frame in an advertisement. Stored through [DecodeSourceSerializer]. */
enum class DecodeSource { MANUFACTURER_DATA, SERVICE_DATA, UNSUPPORTED }

/** One named field of a [FleetDecode]: [type] read at byte [offset] of the frame. */
@Serializable
data class DecodeField(
    val name: String,
    val offset: Int,
    val type: DecodeType,
    val endian: DecodeEndian = DecodeEndian.LE,
)
