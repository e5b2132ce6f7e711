/*
 * Prefixes fixed instructions for an AI assistant to the plain text of the full debrief that
 * DebriefReport.document builds for the window. An empty set is passed as the watched signature
 * ids, so section 2 marks no group as watched and never asks for attention.
 */
package com.selmerex.signal.domain

/** The field debrief as a prompt for an AI assistant: what to do, then the report's text. */
object DebriefPrompt {

    fun build(
        devices: List<Sighting>,
        fleets: List<Fleet>,
        settings: AppSettings,
        now: Long,
        path: List<GpsSample>,
        places: DebriefPlaces,
        window: DebriefWindow,
        labels: Map<String, String>,
        notes: Map<String, String>,
        alertKeys: Set<String>,
    ): String {
        // The path and now arguments swap places here to follow document's parameter order.
        val doc = DebriefReport.document(
            devices, fleets, settings, path, now, places, window, labels, notes, alertKeys, emptySet(),
        )
        return "You are reviewing a radio survey taken with SELMEREX Signal, a passive Wi-Fi and " +
            "Bluetooth LE scanner. Summarise what was around the operator, say which radios may " +
            "have followed them and why, and suggest what to check next. Signal strengths are in " +
            "dBm (closer to 0 is nearer). Do not guess identities beyond the data.\n\n" + doc.text()
    }
}
