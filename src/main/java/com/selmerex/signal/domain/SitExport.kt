package com.selmerex.signal.domain

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

/**
 * A sit's radios as CSV or JSON lines: one row per radio that [LogExportRadios] keeps, with the
 * user's label ([labels]) and [notes], whether it is an alert radio ([alertKeys]) and its signatures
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
        labels: Map<String, String>,
        notes: Map<String, String>,
        alertKeys: Set<String>,
        fleets: List<Fleet>,
    ): String = buildString {
        append(COLUMNS.joinToString(",")).append('\n')
        each(devices, radios, fleets) { s, fix, signatures ->
            val row = listOf(
                s.key, s.mac, s.kind.name, s.name, labels[s.key].orEmpty(), s.vendor.orEmpty(),
                signatures.joinToString(";"), GeoExport.iso(s.firstSeen), GeoExport.iso(s.lastSeen),
                s.rssi.toString(), s.rssiMax.toString(), fix?.lat?.toString().orEmpty(),
                fix?.lon?.toString().orEmpty(), (s.key in alertKeys).toString(), notes[s.key].orEmpty(),
            )
            append(row.joinToString(",") { GeoExport.csv(it) }).append('\n')
        }
    }

    fun jsonl(
        devices: List<Sighting>,
        radios: LogExportRadios,
        labels: Map<String, String>,
        notes: Map<String, String>,
        alertKeys: Set<String>,
        fleets: List<Fleet>,
    ): String = buildString {
        each(devices, radios, fleets) { s, fix, signatures ->
            val obj = buildJsonObject {
                put("key", s.key)
                put("mac", s.mac)
                put("kind", s.kind.name)
                put("name", s.name)
                labels[s.key]?.let { put("label", it) }
                s.vendor?.let { put("vendor", it) }
                putJsonArray("signatures") { signatures.forEach { add(it) } }
                put("firstSeen", s.firstSeen)
                put("lastSeen", s.lastSeen)
                put("rssi", s.rssi)
                put("rssiMax", s.rssiMax)
                fix?.let { put("lat", it.lat); put("lon", it.lon) }
                put("alert", s.key in alertKeys)
                notes[s.key]?.let { put("notes", it) }
            }
            append(obj.toString()).append('\n')
        }
    }

    /** Each radio that [radios] keeps, with its loudest fix and its signatures by name. */
    private inline fun each(
        devices: List<Sighting>,
        radios: LogExportRadios,
        fleets: List<Fleet>,
        row: (Sighting, GpsSample?, List<String>) -> Unit,
    ) {
        val names = fleets.associate { it.id to it.name }
        devices.filter { radios.includes(it.kind) }.forEach { s ->
            row(s, SitPathPlot.loudestFix(s.gpsTrail), s.fleetIds.map { names[it] ?: it })
        }
    }

    /** The MIME type of a sit export: CSV for LOG_CSV and WiGLE, JSON lines for LOG_JSONL, else the map format's. */
    fun mime(kind: LogExportKind): String = kind.mime

    /** Share subject, e.g. "SELMEREX Signal sit · Morning walk (CSV)". */
    fun subject(kind: LogExportKind, label: String): String = "SELMEREX Signal sit · $label (${kind.label})"
}
