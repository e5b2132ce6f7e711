/*
 * Turns replayed log radios into map export text in GPX, KML or WiGLE CSV form. render first
 * writes a header for the format, then one entry per located radio, calling onProgress after each.
 * It ends with the operator path and the closing tags. Titles come from nicknames, then the radio
 * name, then the MAC, and describe builds the descriptions. GPX and KML text goes through xml,
 * WiGLE SSIDs go through csv, and all times are formatted in UTC.
 */
package com.selmerex.signal.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Map exports: one pin per radio at its loudest located hear, as GPX waypoints, KML placemarks or
 * a WiGLE CSV. Radios without a fix are left out; the operator [path] becomes a GPX track or a
 * KML line.
 */
object GeoExport {

    enum class Format { GPX, KML, WIGLE }

    /**
     * Renders [pins] in [fmt]. [fleetNames] (radio MAC → signature names) adds the signatures to a
     * pin's description, [nicknames] and [notes] (radio key, the MAC → text) the user's label and notes.
     * [onProgress] gets (done, total) after every pin.
     */
    fun render(
        fmt: Format,
        pins: List<LogRadio>,
        fleetNames: Map<String, String>,
        appVersion: String,
        info: String,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
        nicknames: Map<String, String> = emptyMap(),
        notes: Map<String, String> = emptyMap(),
        path: List<GpsSample> = emptyList(),
    ): String {
        // The progress total counts only located radios, so 5 pins with 2 lacking a fix report
        // (1,3), (2,3) and (3,3).
        val located = pins.filter { it.lat != null && it.lon != null }
        val sb = StringBuilder()
        when (fmt) {
            Format.GPX -> {
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                sb.append("<gpx version=\"1.1\" creator=\"SELMEREX Signal ").append(xml(appVersion))
                    .append("\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
                sb.append("  <metadata><desc>").append(xml(info)).append("</desc></metadata>\n")
            }
            Format.KML -> {
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n")
                sb.append("  <name>SELMEREX Signal ").append(xml(appVersion)).append("</name>\n")
                sb.append("  <description>").append(xml(info)).append("</description>\n")
            }
            Format.WIGLE -> {
                // WiGLE reads the first line as the file's pre-header, the second as the columns.
                sb.append("WigleWifi-1.4,appRelease=").append(appVersion).append(",model=")
                    .append(info.replace(",", " ")).append(",release=,device=,display=,board=,brand=\n")
                sb.append("MAC,SSID,AuthMode,FirstSeen,Channel,RSSI,CurrentLatitude,CurrentLongitude,")
                    .append("AltitudeMeters,AccuracyMeters,Type\n")
            }
        }
        located.forEachIndexed { i, r ->
            val title = nicknames[r.mac]?.takeIf { it.isNotBlank() } ?: r.name.ifBlank { r.mac }
            val desc = describe(r, fleetNames, notes[r.mac])
            when (fmt) {
                // GPX waypoints carry lastSeen as their time, while the WiGLE FirstSeen column
                // uses firstSeen.
                Format.GPX -> sb.append("  <wpt lat=\"").append(r.lat).append("\" lon=\"").append(r.lon)
                    .append("\"><time>").append(iso(r.lastSeen)).append("</time><name>").append(xml(title))
                    .append("</name><desc>").append(xml(desc)).append("</desc></wpt>\n")
                // KML coordinates run longitude first, then latitude, the reverse of the GPX
                // attributes.
                Format.KML -> sb.append("  <Placemark><name>").append(xml(title)).append("</name><description>")
                    .append(xml(desc)).append("</description><Point><coordinates>").append(r.lon).append(',')
                    .append(r.lat).append("</coordinates></Point></Placemark>\n")
                // Only Wi-Fi radios fill the SSID column. The AuthMode column gets "[]", and
                // altitude and accuracy are written as 0,0.
                Format.WIGLE -> sb.append(r.mac).append(',').append(csv(if (r.kind == RadioKind.WIFI) r.name else ""))
                    .append(",[],").append(wigleTime(r.firstSeen)).append(',').append(r.channel).append(',')
                    .append(r.bestRssi).append(',').append(r.lat).append(',').append(r.lon).append(",0,0,")
                    .append(if (r.kind == RadioKind.WIFI) "WIFI" else "BLE").append('\n')
            }
            // Called on the rendering thread after each entry is appended, so the callback runs as
            // often as there are located radios.
            onProgress(i + 1, located.size)
        }
        when (fmt) {
            Format.GPX -> {
                if (path.isNotEmpty()) {
                    sb.append("  <trk><name>Operator path</name><trkseg>\n")
                    path.forEach { p ->
                        sb.append("    <trkpt lat=\"").append(p.lat).append("\" lon=\"").append(p.lon)
                            .append("\"><time>").append(iso(p.at)).append("</time></trkpt>\n")
                    }
                    sb.append("  </trkseg></trk>\n")
                }
                sb.append("</gpx>\n")
            }
            Format.KML -> {
                if (path.isNotEmpty()) {
                    sb.append("  <Placemark><name>Operator path</name><LineString><coordinates>")
                    // Points are joined by spaces as lon,lat pairs, in the order the path list
                    // holds them.
                    sb.append(path.joinToString(" ") { "${it.lon},${it.lat}" })
                    sb.append("</coordinates></LineString></Placemark>\n")
                }
                sb.append("</Document></kml>\n")
            }
            // WiGLE output has no place for the path and no closing lines, so nothing is appended.
            Format.WIGLE -> Unit
        }
        return sb.toString()
    }

    /**
     * A radio with a vendor, a measured best of -60 and one signature gives "BLE AA:… · Vendor ·
     * best -60 dBm · Signature". Parts with a blank or missing value are left out.
     */
    private fun describe(r: LogRadio, fleetNames: Map<String, String>, note: String?): String = buildString {
        append(if (r.kind == RadioKind.WIFI) "Wi-Fi" else "BLE").append(' ').append(r.mac)
        r.vendor?.takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
        // A best RSSI of 0 means not measured, so no strength is shown.
        if (Rssi.measured(r.bestRssi)) append(" · best ").append(r.bestRssi).append(" dBm")
        fleetNames[r.mac]?.let { append(" · ").append(it) }
        note?.takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
    }

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped a second time.
     */
    private fun xml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** A CSV field, quoted when it holds a comma, quote or line break. */
    internal fun csv(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

    internal fun iso(ms: Long): String = utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date(ms))

    private fun wigleTime(ms: Long): String = utc("yyyy-MM-dd HH:mm:ss").format(Date(ms))

    /**
     * Each call builds a new formatter. Locale.US keeps the digits in ASCII, and the UTC zone
     * makes the trailing 'Z' in iso correct.
     */
    private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
