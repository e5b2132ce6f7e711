package com.selmerex.signal.radio

import com.selmerex.signal.domain.MfgRecord

/**
 * Reads a BLE advertisement (the raw scan record: length, type, data structures) into the fields
 * a [com.selmerex.signal.domain.Sighting] keeps. A structure running past the end stops the read;
 * what was read before it stays.
 */
object BleAdParser {

    /** What an advertisement says. 16-bit and 32-bit service UUIDs read as "FD44"/"0000FD44". */
    class Adv(
        val name: String?,
        val flags: Int?,
        val serviceUuids: List<String>,
        val manufacturerId: Int?,
        /** Manufacturer data after the two company-id bytes. */
        val manufacturerData: ByteArray,
        val txPower: Int?,
        val appearance: Int?,
        /** Remote ID (ASTM F3411): the UAS ID, the aircraft's and the operator's advertised latitude/longitude. */
        val uasId: String?,
        val uasLatLon: Pair<Double, Double>?,
        val pilotLatLon: Pair<Double, Double>?,
    )

    fun parse(bytes: ByteArray): Adv {
        var name: String? = null
        var flags: Int? = null
        val uuids = mutableListOf<String>()
        var mfgId: Int? = null
        var mfgData = ByteArray(0)
        var txPower: Int? = null
        var appearance: Int? = null
        var uasId: String? = null
        var uasLatLon: Pair<Double, Double>? = null
        var pilotLatLon: Pair<Double, Double>? = null
        var i = 0
        while (i < bytes.size) {
            val len = bytes[i].toInt() and 0xFF
            // A zero length ends the significant part; the rest is padding.
            if (len == 0 || i + 1 + len > bytes.size) break
            val type = bytes[i + 1].toInt() and 0xFF
            val data = bytes.copyOfRange(i + 2, i + 1 + len)
            when (type) {
                0x01 -> flags = data.firstOrNull()?.toInt()?.and(0xFF)
                0x02, 0x03 -> data.toList().chunked(2).filter { it.size == 2 }.forEach { uuids += "%04X".format(le(it)) }
                0x04, 0x05 -> data.toList().chunked(4).filter { it.size == 4 }.forEach { uuids += "%08X".format(le(it)) }
                0x06, 0x07 -> data.toList().chunked(16).filter { it.size == 16 }.forEach { uuids += uuid128(it) }
                0x08 -> if (name == null) name = String(data, Charsets.UTF_8)
                0x09 -> name = String(data, Charsets.UTF_8)
                0x0A -> txPower = data.firstOrNull()?.toInt()
                0x19 -> if (data.size >= 2) appearance = le(data.take(2)).toInt()
                // Remote ID service data: UUID FFFA, application code 0x0D, counter, one 25-byte message.
                0x16 -> if (data.size >= 29 && le(data.take(2)) == 0xFFFAL && data[2] == 0x0D.toByte()) {
                    val m = data.copyOfRange(4, 29)
                    when ((m[0].toInt() and 0xFF) shr 4) {
                        0 -> uasId = String(m, 2, 20, Charsets.US_ASCII).trimEnd('\u0000').ifEmpty { null }
                        1 -> uasLatLon = latLon(m, 5)
                        4 -> pilotLatLon = latLon(m, 2)
                    }
                }
                0xFF -> if (data.size >= 2) {
                    mfgId = le(data.take(2)).toInt()
                    mfgData = data.copyOfRange(2, data.size)
                }
            }
            i += 1 + len
        }
        return Adv(name, flags, uuids, mfgId, mfgData, txPower, appearance, uasId, uasLatLon, pilotLatLon)
    }

    /** Latitude and longitude at [i] of [m]: int32 little-endian each, in 1e-7 degrees. */
    private fun latLon(m: ByteArray, i: Int) =
        le(m.slice(i until i + 4)).toInt() / 1e7 to le(m.slice(i + 4 until i + 8)).toInt() / 1e7

    /** Little-endian unsigned value of [b]. */
    private fun le(b: List<Byte>): Long = b.foldRight(0L) { x, acc -> (acc shl 8) or (x.toLong() and 0xFF) }

    /** A 128-bit UUID (sent little-endian); one on the Bluetooth base reads as its 16-bit form. */
    private fun uuid128(b: List<Byte>): String {
        val hex = b.reversed().joinToString("") { "%02X".format(it) }
        val full = "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
        return if (full.startsWith("0000") && full.endsWith(BASE_SUFFIX)) full.substring(4, 8) else full
    }

    private const val BASE_SUFFIX = "-0000-1000-8000-00805F9B34FB"

    /**
     * The fields this knows how to read from [m]'s payload, as (label, value): Apple's iBeacon
     * and the Apple message type, Microsoft's Swift Pair beacon. Empty for other makers.
     */
    fun mfgDecodedFields(m: MfgRecord): List<Pair<String, String>> {
        val b = m.dataHex.chunked(2).mapNotNull { it.toIntOrNull(16) }
        if (b.size < 2) return emptyList()
        return when (m.companyId) {
            0x004C -> when {
                // iBeacon: 0x02 0x15, UUID (16), major (2), minor (2), measured power (1).
                b[0] == 0x02 && b[1] == 0x15 && b.size >= 23 -> listOf(
                    "iBeacon UUID" to b.subList(2, 18).joinToString("") { "%02X".format(it) }
                        .let { "${it.substring(0, 8)}-${it.substring(8, 12)}-${it.substring(12, 16)}-${it.substring(16, 20)}-${it.substring(20)}" },
                    "iBeacon major / minor" to "${(b[18] shl 8) or b[19]} / ${(b[20] shl 8) or b[21]}",
                    "Measured power at 1 m" to "${b[22].toByte()} dBm",
                )
                else -> APPLE_TYPES[b[0]]?.let { listOf("Apple message" to it) }.orEmpty()
            }
            0x0006 -> if (b[0] == 0x03) listOf("Microsoft message" to "Swift Pair (pairing offer)") else emptyList()
            else -> emptyList()
        }
    }

    /** Apple Continuity message types (first payload byte). */
    private val APPLE_TYPES = mapOf(
        0x05 to "AirDrop", 0x07 to "AirPods / Beats (proximity pairing)", 0x09 to "AirPlay target",
        0x0C to "Handoff", 0x0F to "Nearby action", 0x10 to "Nearby info (iPhone, iPad, Mac or Watch)",
        0x12 to "Find My (offline finding)",
    )

}
