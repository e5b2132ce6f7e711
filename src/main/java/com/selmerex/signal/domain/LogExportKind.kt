package com.selmerex.signal.domain

/**
 * The file formats of the log and sit exports. CSV and JSON lines are the log rows; GPX, KML and
 * WiGLE are one pin per radio at its loudest located hear ([geo]).
 */
enum class LogExportKind(
    val label: String,
    /** File extension without the dot. */
    val ext: String,
    val mime: String,
    /** The map format the kind renders through [GeoExport], null for the log row formats. */
    val geo: GeoExport.Format?,
) {
    LOG_CSV("CSV", "csv", "text/csv", null),
    LOG_JSONL("JSON lines", "jsonl", "application/x-ndjson", null),
    GPX("GPX", "gpx", "application/gpx+xml", GeoExport.Format.GPX),
    KML("KML", "kml", "application/vnd.google-earth.kml+xml", GeoExport.Format.KML),
    WIGLE("WiGLE CSV", "wigle.csv", "text/csv", GeoExport.Format.WIGLE),
}
