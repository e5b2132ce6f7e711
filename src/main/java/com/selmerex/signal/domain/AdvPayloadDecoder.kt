/*
 * Turns a service-data record's hex into display fields: bytesOf parses it to 0–255 ints, short16
 * reduces the UUID to a 16-bit key that picks a reader, and eddystone branches on the first byte.
 * Bad hex, an unknown service or a payload shorter than its layout yields an empty list.
 */
package com.selmerex.signal.domain

/** Reads well-known BLE service-data payloads into labelled fields for the detail screen. */
object AdvPayloadDecoder {

    /** One decoded value. */
    data class Field(val label: String, val value: String)

    /**
     * Indexed by byte 2 of a URL payload; an index past the end adds no prefix.
     */
    private val EDDYSTONE_URL_SCHEMES = listOf("http://www.", "https://www.", "http://", "https://")
    /**
     * Indexed by each byte after position 2: values 0–13 expand to these texts, and any other byte
     * is added as its character.
     */
    private val EDDYSTONE_URL_CODES = listOf(
        ".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
        ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov",
    )

    /** The fields of [svc] when its service is one this knows; empty otherwise or when too short. */
    fun decodeService(svc: ServiceDataRecord): List<Field> {
        val bytes = bytesOf(svc.dataHex) ?: return emptyList()
        return when (short16(svc.uuid)) {
            "180F" -> if (bytes.isNotEmpty()) listOf(Field("Battery level", "${bytes[0]} %")) else emptyList()
            "FEAA" -> eddystone(bytes)
            "FD6F" -> if (bytes.size >= 16) {
                listOf(Field("Exposure Notification", "Rolling proximity ID ${hexOf(bytes.subList(0, 16))}"))
            } else emptyList()
            else -> emptyList()
        }
    }

    private fun eddystone(b: List<Int>): List<Field> {
        if (b.isEmpty()) return emptyList()
        return when (b[0]) {
            0x00 -> if (b.size >= 18) listOf(
                Field("Eddystone UID", "namespace ${hexOf(b.subList(2, 12))}  ·  instance ${hexOf(b.subList(12, 18))}"),
                Field("Calibrated power at 0 m", "${b[1].toByte()} dBm"),
            ) else emptyList()
            0x10 -> if (b.size >= 3) {
                val url = buildString {
                    append(EDDYSTONE_URL_SCHEMES.getOrElse(b[2]) { "" })
                    for (c in b.drop(3)) append(EDDYSTONE_URL_CODES.getOrNull(c) ?: c.toChar().toString())
                }
                listOf(Field("Eddystone URL", url))
            } else emptyList()
            0x20 -> if (b.size >= 14 && b[1] == 0) {
                // Big-endian 16-bit value, so bytes 0x0B, 0xB8 give 3000 mV.
                val mv = (b[2] shl 8) or b[3]
                // toShort makes the value signed before the divide by 256, so 0x18, 0x80 gives
                // 24.5 and 0xFF, 0x80 gives -0.5.
                val temp = ((b[4] shl 8) or b[5]).toShort() / 256.0
                // Built as a Long so that a top byte of 0x80 or more stays positive instead of
                // wrapping an Int negative.
                val count = (b[6].toLong() shl 24) or (b[7].toLong() shl 16) or (b[8].toLong() shl 8) or b[9].toLong()
                // Divided by ten with truncation, so a raw 1234 shows as 123 s.
                val secs = ((b[10].toLong() shl 24) or (b[11].toLong() shl 16) or (b[12].toLong() shl 8) or b[13].toLong()) / 10
                listOf(
                    Field("Eddystone battery", "$mv mV"),
                    Field("Eddystone temperature", "%.1f °C".format(temp)),
                    Field("Eddystone adverts sent", "$count"),
                    Field("Eddystone time powered on", "$secs s"),
                )
            } else emptyList()
            else -> emptyList()
        }
    }

    /** "0000180f-0000-1000-8000-00805f9b34fb" and "180F" both give "180F". */
    private fun short16(uuid: String): String {
        val u = uuid.uppercase()
        return if (u.length == 36 && u.endsWith("-0000-1000-8000-00805F9B34FB")) u.substring(4, 8) else u.removePrefix("0X")
    }

    private fun bytesOf(hex: String): List<Int>? {
        val h = hex.filter { !it.isWhitespace() }
        if (h.length % 2 != 0) return null
        // The return inside map leaves bytesOf itself, so one non-hex pair makes the whole result
        // null.
        return h.chunked(2).map { it.toIntOrNull(16) ?: return null }
    }

    private fun hexOf(b: List<Int>): String = b.joinToString("") { "%02X".format(it) }
}
