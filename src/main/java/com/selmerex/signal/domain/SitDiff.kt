package com.selmerex.signal.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Two sits compared by radio key: the radios only the first heard ([onlyA]), only the second
 * ([onlyB]), and those both heard ([both], as (first, second) pairs).
 */
data class SitDiff(
    val onlyA: List<SitRadio>,
    val onlyB: List<SitRadio>,
    val both: List<Pair<SitRadio, SitRadio>>,
) {
    /** One sit of a compare: its summary, radios and operator path. */
    data class Side(val summary: SitSummary, val radios: List<SitRadio>, val path: List<GpsSample>) {
        companion object {
            fun of(file: SitFile) = Side(file.summary, file.radios, file.operatorPath)
        }
    }

    companion object {
        /** Lines listed per group at most. */
        private const val MAX_LINES = 25

        fun of(a: Side, b: Side): SitDiff {
            val inB = b.radios.associateBy { it.key }
            val inA = a.radios.associateBy { it.key }
            return SitDiff(
                onlyA = a.radios.filter { it.key !in inB }.sortedByDescending { it.rssiMax },
                onlyB = b.radios.filter { it.key !in inA }.sortedByDescending { it.rssiMax },
                both = a.radios.mapNotNull { r -> inB[r.key]?.let { r to it } }.sortedByDescending { it.first.rssiMax },
            )
        }

        /**
         * The compare as a report: both sits, the radios heard in both (the ones that may have
         * moved between the two places), then those of each sit alone; both paths are drawn.
         */
        fun document(a: Side, b: Side): DebriefDoc {
            val d = of(a, b)
            fun line(r: SitRadio) = r.name.ifBlank { r.vendor ?: "Unnamed" } + " (" + r.mac + ")" +
                (if (r.fleetIds.isNotEmpty()) " · signature" else "") + " · ${r.rssiMax} dBm"
            fun side(s: Side) = "\"${s.summary.name}\": ${timeSpan(s.summary)}, ${s.radios.size} radios " +
                "(${s.summary.wifi} Wi-Fi, ${s.summary.ble} BLE), ${s.summary.pathM.toInt()} m walked"
            val movedTogether = d.both.filter { (x, y) ->
                val fx = SitPathPlot.loudestFix(x.trail)
                val fy = SitPathPlot.loudestFix(y.trail)
                fx != null && fy != null && Geo.meters(fx.lat, fx.lon, fy.lat, fy.lon) > 300.0
            }
            val sections = listOf(
                DebriefSection("1", "Sits", "A: " + side(a) + "\nB: " + side(b)),
                DebriefSection(
                    "2", "Heard in both (${d.both.size})",
                    d.both.take(MAX_LINES).joinToString("\n") { line(it.first) }.ifEmpty { "No radio was heard in both sits." } +
                        if (movedTogether.isEmpty()) "" else
                            "\nLoudest more than 300 m apart in A and B: " + movedTogether.joinToString { it.first.mac },
                    alert = movedTogether.isNotEmpty(),
                ),
                DebriefSection("3", "Only in A (${d.onlyA.size})", d.onlyA.take(MAX_LINES).joinToString("\n") { line(it) }.ifEmpty { "None." }),
                DebriefSection("4", "Only in B (${d.onlyB.size})", d.onlyB.take(MAX_LINES).joinToString("\n") { line(it) }.ifEmpty { "None." }),
            )
            val radios = (a.radios + b.radios).distinctBy { it.key }.map { it.toSighting() }
            return DebriefDoc(
                title = "SELMEREX Signal · Sit compare",
                subtitle = "\"${a.summary.name}\" and \"${b.summary.name}\"",
                sections = sections,
                path = (a.path + b.path).sortedBy { it.at },
                dots = SitPathPlot.dotsFrom(radios, emptyMap(), emptySet()),
                places = listOf(a, b).filter { it.path.isNotEmpty() }.map { DebriefDoc.Place(it.summary.name, it.path) },
            )
        }

        private fun timeSpan(s: SitSummary): String {
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            return f.format(Date(s.startAt)) + (s.endAt?.let { "–" + SimpleDateFormat("HH:mm", Locale.US).format(Date(it)) } ?: "")
        }
    }
}
