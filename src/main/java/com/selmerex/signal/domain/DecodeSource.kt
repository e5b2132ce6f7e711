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
) {
    /** This field's value in [frame] (unsigned bytes), or null when it runs past the frame's end. */
    fun read(frame: List<Int>): String? {
        val size = when (type) {
            DecodeType.U8, DecodeType.I8, DecodeType.BITS, DecodeType.BOOL -> 1
            DecodeType.U16, DecodeType.I16 -> 2
            DecodeType.U24 -> 3
            DecodeType.U32, DecodeType.I32, DecodeType.F32 -> 4
            DecodeType.MAC -> 6
            DecodeType.UTF8, DecodeType.HEX -> frame.size - offset
        }
        if (size <= 0 || offset !in 0..frame.size - size) return null
        val b = frame.subList(offset, offset + size)
        val ordered = if (endian == DecodeEndian.LE) b.asReversed() else b
        val n = ordered.fold(0L) { acc, x -> (acc shl 8) or x.toLong() }
        return when (type) {
            DecodeType.I8 -> n.toByte().toString()
            DecodeType.I16 -> n.toShort().toString()
            DecodeType.I32 -> n.toInt().toString()
            DecodeType.F32 -> Float.fromBits(n.toInt()).toString()
            DecodeType.BITS -> n.toString(2).padStart(8, '0')
            DecodeType.BOOL -> (n != 0L).toString()
            DecodeType.UTF8 -> String(ByteArray(size) { b[it].toByte() })
            DecodeType.HEX -> b.joinToString("") { "%02X".format(it) }
            DecodeType.MAC -> ordered.joinToString(":") { "%02X".format(it) }
            else -> n.toString()
        }
    }
}
