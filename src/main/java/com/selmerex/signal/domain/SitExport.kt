package com.selmerex.signal.domain

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A sit's radios as CSV or JSON lines: one row per radio that [LogExportRadios] keeps, with the
 * user's label ([custom]) and [notes], whether it is an alert radio ([extra]) and its signatures
 * by name.
 */
object SitExport {

    private val COLUMNS = listOf(
        "key", "mac", "kind", "name", "label", "vendor", "signatures", "first_seen", "last_seen",
        "rssi", "rssi_max", "lat", "lon", "alert", "notes",
    )

    fun csv(
        devices: List<Sighting>,
        radios: LogExportRadios,
        custom: Map<String, String>,
        notes: Map<String, String>,
        extra: Set<String>,
        fleets: List<Fleet>,
    ): String = buildString {
        append(COLUMNS.joinToString(",")).append('\n')
        rows(devices, radios, custom, notes, extra, fleets).forEach { row ->
            append(row.joinToString(",") { field(it) }).append('\n')
        }
    }

    fun jsonl(
        devices: List<Sighting>,
        radios: LogExportRadios,
        custom: Map<String, String>,
        notes: Map<String, String>,
        extra: Set<String>,
        fleets: List<Fleet>,
    ): String = buildString {
        val names = fleets.associate { it.id to it.name }
        devices.filter { radios.includes(it.kind) }.forEach { s ->
            val fix = SitPathPlot.loudestFix(s.gpsTrail)
            val obj = buildJsonObject {
                put("key", s.key)
                put("mac", s.mac)
                put("kind", s.kind.name)
                put("name", s.name)
                custom[s.key]?.let { put("label", it) }
                s.vendor?.let { put("vendor", it) }
                putJsonArray("signatures") { s.fleetIds.forEach { add(names[it] ?: it) } }
                put("firstSeen", s.firstSeen)
                put("lastSeen", s.lastSeen)
                put("rssi", s.rssi)
                put("rssiMax", s.rssiMax)
                fix?.let { put("lat", it.lat); put("lon", it.lon) }
                put("alert", s.key in extra)
                notes[s.key]?.let { put("notes", it) }
            }
            append(obj.toString()).append('\n')
        }
    }

    /** The MIME type of a sit export: CSV for LOG_CSV and WiGLE, JSON lines for LOG_JSONL, else the map format's. */
    fun mime(kind: LogExportKind): String = kind.mime

    /** Share subject, e.g. "SELMEREX Signal sit · Morning walk (CSV)". */
    fun subject(kind: LogExportKind, label: String): String = "SELMEREX Signal sit · $label (${kind.label})"

    private fun rows(
        devices: List<Sighting>,
        radios: LogExportRadios,
        custom: Map<String, String>,
        notes: Map<String, String>,
        extra: Set<String>,
        fleets: List<Fleet>,
    ): List<List<String>> {
        val names = fleets.associate { it.id to it.name }
        return devices.filter { radios.includes(it.kind) }.map { s ->
            val fix = SitPathPlot.loudestFix(s.gpsTrail)
            listOf(
                s.key, s.mac, s.kind.name, s.name, custom[s.key].orEmpty(), s.vendor.orEmpty(),
                s.fleetIds.joinToString(";") { names[it] ?: it }, iso(s.firstSeen), iso(s.lastSeen),
                s.rssi.toString(), s.rssiMax.toString(), fix?.lat?.toString().orEmpty(),
                fix?.lon?.toString().orEmpty(), (s.key in extra).toString(), notes[s.key].orEmpty(),
            )
        }
    }

    /** A CSV field, quoted when it holds a comma, quote or line break. */
    private fun field(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

    private fun iso(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))
}
