/*
 * Turns sightings, the GPS path and the operator's labels, notes and alert keys into eight
 * numbered sections of a DebriefDoc. document first keeps the radios whose seen interval overlaps
 * the window and the path fixes inside it, then finds the stays once, and every section reads from
 * these same three lists. The returned doc also carries the clipped path, map dots for the heard
 * radios and one labelled place per stay. Times print as HH:mm in the device's default time zone.
 */
package com.selmerex.signal.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The field debrief: what was heard in a [DebriefWindow], where the operator was, which radios
 * moved along, and the operator's own notes, as a [DebriefDoc].
 */
object DebriefReport {

    /** How likely a radio followed the operator. Declaration order is severity, most likely first. */
    enum class Verdict(val label: String) { LIKELY("Likely following"), POSSIBLE("Possibly following") }

    /** A radio heard over [spanM] metres of the path, at [stays] of the operator's stays. */
    data class FollowHit(val sighting: Sighting, val verdict: Verdict, val spanM: Double, val stays: Int)

    /** A radio heard over this distance, at two stays or more, likely follows, metres. */
    private const val LIKELY_SPAN_M = 300.0

    /** A radio heard over this distance possibly follows, metres. */
    private const val POSSIBLE_SPAN_M = 100.0

    /** Lines listed per section at most. */
    private const val MAX_LINES = 10

    /**
     * familyIds marks signatures as watched in section 2, alertKeys drives section 6 and the dots,
     * labels override radio names, and notes feed section 7.
     */
    fun document(
        devices: List<Sighting>,
        fleets: List<Fleet>,
        settings: AppSettings,
        path: List<GpsSample>,
        now: Long,
        places: DebriefPlaces,
        window: DebriefWindow,
        labels: Map<String, String>,
        notes: Map<String, String>,
        alertKeys: Set<String>,
        familyIds: Set<String>,
    ): DebriefDoc {
        // The overlap test is inclusive, so a radio seen 08:50–09:05 counts for a 09:00–10:00
        // window, as does one first seen at 10:00.
        val heard = devices.filter { it.lastSeen >= window.startAt && it.firstSeen <= window.endAt }
        // Sorting by time makes the path length sum its legs in walking order.
        val inPath = path.filter { it.at in window.startAt..window.endAt }.sortedBy { it.at }
        val stays = DebriefPlaces.stays(inPath)
        // The name is the label if not blank, else the name, else the vendor, else Unnamed. For
        // example, no label, a blank name, no vendor and -60 give "Unnamed (MAC) · -60 dBm", while
        // an unmeasured RSSI adds nothing.
        fun name(s: Sighting) = (labels[s.key]?.takeIf { it.isNotBlank() } ?: s.name.ifBlank { s.vendor ?: "Unnamed" }) +
            " (" + s.mac + ")" + if (Rssi.measured(s.rssi)) " · ${s.rssi} dBm" else ""

        val sections = mutableListOf<DebriefSection>()
        // Every kind other than Wi-Fi is counted as BLE below, and the minutes are truncated, so a
        // 119 s window reads as 1 min.
        val wifi = heard.count { it.kind == RadioKind.WIFI }
        sections += DebriefSection(
            "1", "Overview",
            "Window: ${time(window.startAt)} – ${time(window.endAt)} (${window.durationMs / 60_000} min)" +
                (window.sitName?.let { " · sit \"$it\"" } ?: "") + "\n" +
                "Radios heard: ${heard.size} ($wifi Wi-Fi, ${heard.size - wifi} BLE); " +
                "signature matches: ${heard.count { it.fleetIds.isNotEmpty() }}.\n" +
                if (inPath.isEmpty()) "No GPS fixes in this window." else
                    "Path: ${inPath.size} fixes, ${Geo.pathLengthM(inPath).toInt()} m walked, " +
                        "${Geo.spanM(inPath).toInt()} m across, ${stays.size} stays." +
                        if (settings.tagLocation) "" else " Location tagging is off.",
        )

        // A radio in several signatures shows in each of their groups, and groups with no radio
        // heard are dropped.
        val groups = fleets.map { f -> f to heard.filter { f.id in it.fleetIds } }
            .filter { it.second.isNotEmpty() }
            .sortedWith(DebriefReportSignatureGroupSizeComparator())
        // Each group lists at most its ten strongest radios, and the section asks for attention
        // when a watched signature has any radio heard.
        sections += DebriefSection(
            "2", "Signatures",
            if (groups.isEmpty()) "No radio matched a signature." else groups.joinToString("\n") { (f, list) ->
                "${f.name} (${f.kind.label()}): ${list.size}" + (if (f.id in familyIds) " · watched" else "") + "\n" +
                    list.sortedWith(DebriefReportSignatureGroupRssiComparator()).take(MAX_LINES)
                        .joinToString("\n") { "  - " + name(it) }
            },
            alert = groups.any { it.first.id in familyIds },
        )

        sections += DebriefSection(
            "3", "Where you were",
            if (stays.isEmpty()) "No stays: the path has no pause of 2 minutes or more." else stays.joinToString("\n") { stay ->
                val c = DebriefPlaces.centre(stay)
                // A radio counts at a stay when any fix of its trail falls in the stay's time
                // span, endpoints included. Only the three strongest are named, and the stay's
                // length is truncated to whole minutes.
                val there = heard.filter { s -> s.gpsTrail.any { it.at in stay.first().at..stay.last().at } }
                    .sortedWith(DebriefReportWhereYouWereRssiComparator())
                "${places.label(c.lat, c.lon)}: ${time(stay.first().at)} for ${(stay.last().at - stay.first().at) / 60_000} min, " +
                    "${there.size} radios" + there.take(3).joinToString("") { "\n  - " + name(it) }
            },
        )

        val hits = heard.mapNotNull { s ->
            val trail = s.gpsTrail.filter { it.at in window.startAt..window.endAt }
            // The span is the widest distance between the radio's fixes inside the window, and it
            // is 0 with fewer than two fixes.
            val span = Geo.spanM(trail)
            val atStays = stays.count { stay -> trail.any { it.at in stay.first().at..stay.last().at } }
            when {
                // LIKELY is tested first: 450 m at 2 stays is likely, while 450 m at 1 stay or 150
                // m at any number is possible, and 80 m gives no hit.
                span >= LIKELY_SPAN_M && atStays >= 2 -> FollowHit(s, Verdict.LIKELY, span, atStays)
                span >= POSSIBLE_SPAN_M -> FollowHit(s, Verdict.POSSIBLE, span, atStays)
                else -> null
            }
        }.sortedWith(DebriefReportFollowAssessmentVerdictComparator())
        // Only the first ten hits are listed, and attention is raised by a likely hit alone.
        sections += DebriefSection(
            "4", "Follow assessment",
            if (hits.isEmpty()) "No radio was heard across more than ${POSSIBLE_SPAN_M.toInt()} m of your path." else
                hits.take(MAX_LINES).joinToString("\n") {
                    "${it.verdict.label}: ${name(it.sighting)}, heard over ${it.spanM.toInt()} m at ${it.stays} stays"
                },
            alert = hits.any { it.verdict == Verdict.LIKELY },
        )

        // Late arrivals: first heard in the last quarter of the window, e.g. after 09:45 in 09:00–10:00.
        val lateFrom = window.endAt - window.durationMs / 4
        // heard already caps firstSeen at the window end, so this keeps the radios first seen in
        // the last quarter.
        val late = heard.filter { it.firstSeen >= lateFrom }.sortedWith(DebriefReportLateArrivalsRssiComparator())
        sections += DebriefSection(
            "5", "Late arrivals",
            if (late.isEmpty()) "No radio first showed up in the last quarter of the window." else
                late.take(MAX_LINES).joinToString("\n") { "${time(it.firstSeen)} " + name(it) },
        )

        // Alert radios are all listed, with no ten-line cap, each with its last-seen time.
        val alerted = heard.filter { it.key in alertKeys }.sortedWith(DebriefReportAlertRadiosRssiComparator())
        sections += DebriefSection(
            "6", "Alert radios",
            if (alerted.isEmpty()) "None of your alert radios was heard." else
                alerted.joinToString("\n") { "${time(it.lastSeen)} " + name(it) },
            alert = alerted.isNotEmpty(),
        )

        // A blank note is skipped as if absent.
        val noted = heard.mapNotNull { s -> notes[s.key]?.takeIf { it.isNotBlank() }?.let { s to it } }
            .sortedWith(DebriefReportObserverNotesMacComparator(DebriefReportObserverNotesRssiComparator()))
        sections += DebriefSection(
            "7", "Observer notes",
            if (noted.isEmpty()) "No notes on the radios heard." else noted.joinToString("\n") { (s, n) -> name(s) + ": " + n },
        )

        sections += DebriefSection(
            "8", "Strongest radios",
            heard.sortedWith(DebriefReportStrongestRadiosRssiComparator()).take(MAX_LINES)
                .joinToString("\n") { name(it) }.ifEmpty { "Nothing heard." },
        )

        // MACs stay raw here; DebriefDoc.withDemoMacs masks them in privacy mode.
        return DebriefDoc(
            title = "SELMEREX Signal · Field debrief",
            subtitle = (window.sitName?.let { "Sit \"$it\" · " } ?: "") +
                "${date(window.startAt)} ${time(window.startAt)}–${time(window.endAt)} · written ${date(now)} ${time(now)}",
            sections = sections,
            path = inPath,
            dots = SitPathPlot.dotsFrom(heard, labels, alertKeys),
            places = stays.map { stay ->
                val c = DebriefPlaces.centre(stay)
                // This uses the same label lookup as section 3, so each map title matches its
                // text.
                DebriefDoc.Place(places.label(c.lat, c.lon), stay)
            },
        )
    }

    /**
     * A new formatter is made per call, since SimpleDateFormat is not safe to share across
     * threads.
     */
    private fun time(ms: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))

    private fun date(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))
}
