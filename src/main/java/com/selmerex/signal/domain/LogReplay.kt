package com.selmerex.signal.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One row of the scan log: a radio heard at [at] (epoch ms), where the phone was then. */
@Serializable
data class LogRow(
    @SerialName("t") val at: Long,
    val kind: RadioKind,
    val mac: String,
    val rssi: Int,
    val name: String = "",
    val vendor: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    @SerialName("mfg") val manufacturerId: Int? = null,
    val uuids: List<String> = emptyList(),
    @SerialName("ch") val channel: Int = 0,
)

/**
 * The log's two row formats and their replay into radios.
 *
 * CSV: `time,kind,mac,rssi,name,vendor,lat,lon,manufacturer,services`, one row a line; a field
 * holding a comma or quote is quoted with doubled quotes, line breaks become spaces; an absent value is empty;
 * the manufacturer is "0x004C"; services are joined with ";". JSONL: one [LogRow] object a line,
 * e.g. `{"t":1700000000000,"kind":"BLE","mac":"AA:…","rssi":-60,"mfg":76}`.
 */
object LogReplay {

    const val CSV_HEADER = "time,kind,mac,rssi,name,vendor,lat,lon,manufacturer,services"

    private val json = Json { ignoreUnknownKeys = true }

    fun csv(row: LogRow): String = listOf(
        row.at.toString(),
        row.kind.name,
        row.mac,
        row.rssi.toString(),
        row.name,
        row.vendor.orEmpty(),
        row.lat?.toString().orEmpty(),
        row.lon?.toString().orEmpty(),
        row.manufacturerId?.let { "0x%04X".format(it) }.orEmpty(),
        row.uuids.joinToString(";"),
    ).joinToString(",") { quote(it) }

    fun jsonl(row: LogRow): String = json.encodeToString(LogRow.serializer(), row)

    /** The row on [line]; null for the CSV header, a blank line or a line that does not parse. */
    fun parse(line: String, isJsonl: Boolean): LogRow? {
        if (line.isBlank() || line == CSV_HEADER) return null
        return runCatching {
            if (isJsonl) return@runCatching json.decodeFromString(LogRow.serializer(), line)
            val f = split(line)
            LogRow(
                at = f[0].toLong(),
                kind = RadioKind.valueOf(f[1]),
                mac = f[2],
                rssi = f[3].toInt(),
                name = f[4],
                vendor = f[5].ifEmpty { null },
                lat = f[6].toDoubleOrNull(),
                lon = f[7].toDoubleOrNull(),
                manufacturerId = f[8].removePrefix("0x").ifEmpty { null }?.toInt(16),
                uuids = f[9].split(';').filter { it.isNotEmpty() },
            )
        }.getOrNull()
    }

    /**
     * Folds the rows on [lines] into [radios] (by MAC, in first-seen order); lines that are not
     * rows are skipped. Returns the number of rows taken.
     */
    fun ingest(lines: Sequence<String>, isJsonl: Boolean, radios: MutableMap<String, LogRadio>): Int {
        var taken = 0
        for (line in lines) {
            val r = parse(line, isJsonl) ?: continue
            taken++
            val old = radios[r.mac]
            val located = r.lat != null && r.lon != null
            val newPlace = located && (old?.lat == null || r.rssi > old.bestRssi)
            radios[r.mac] = if (old == null) {
                LogRadio(r.mac, r.kind, r.name, r.vendor, r.at, r.at, 1, r.rssi,
                    r.lat.takeIf { located }, r.lon.takeIf { located }, r.manufacturerId, r.uuids, r.channel)
            } else {
                old.copy(
                    name = r.name.ifEmpty { old.name },
                    vendor = r.vendor ?: old.vendor,
                    firstSeen = minOf(old.firstSeen, r.at),
                    lastSeen = maxOf(old.lastSeen, r.at),
                    rows = old.rows + 1,
                    bestRssi = maxOf(old.bestRssi, r.rssi),
                    lat = if (newPlace) r.lat else old.lat,
                    lon = if (newPlace) r.lon else old.lon,
                    manufacturerId = r.manufacturerId ?: old.manufacturerId,
                    serviceUuids = (old.serviceUuids + r.uuids).distinct(),
                    channel = r.channel.takeIf { it != 0 } ?: old.channel,
                )
            }
        }
        return taken
    }

    /** Line breaks become spaces, so a row stays on one line. */
    private fun quote(raw: String): String {
        val v = raw.replace('\n', ' ').replace('\r', ' ')
        return if (v.any { it == ',' || it == '"' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
    }

    private fun split(line: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { cur.append('"'); i++ }
                c == '"' -> quoted = !quoted
                c == ',' && !quoted -> { out += cur.toString(); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        out += cur.toString()
        return out
    }
}
