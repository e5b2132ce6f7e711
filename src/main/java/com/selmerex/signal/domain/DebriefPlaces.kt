package com.selmerex.signal.domain

import java.util.Locale

/**
 * Names for the places of a debrief, by [Geo.cellKey] (street or city from a reverse geocoder
 * when online lookup is on); a place without a name reads as its coordinates.
 */
data class DebriefPlaces(val names: Map<String, String> = emptyMap()) {

    fun label(lat: Double, lon: Double): String =
        names[Geo.cellKey(lat, lon)] ?: String.format(Locale.US, "%.5f, %.5f", lat, lon)

    companion object {
        /** Samples within this distance of a stay's first sample belong to the stay, metres. */
        private const val STAY_RADIUS_M = 100.0

        /** A stay lasts at least this long, ms. */
        private const val STAY_MIN_MS = 2 * 60_000L

        /**
         * The stays of [path] in time order: runs of consecutive samples within 100 m of the run's
         * first sample that last 2 minutes or more. A walk with no pause gives no stay.
         */
        fun stays(path: List<GpsSample>): List<List<GpsSample>> {
            val out = mutableListOf<List<GpsSample>>()
            var run = mutableListOf<GpsSample>()
            fun close() {
                if (run.isNotEmpty() && run.last().at - run.first().at >= STAY_MIN_MS) out += run
                run = mutableListOf()
            }
            path.sortedBy { it.at }.forEach { p ->
                val first = run.firstOrNull()
                if (first != null && Geo.meters(first.lat, first.lon, p.lat, p.lon) > STAY_RADIUS_M) close()
                run += p
            }
            close()
            return out
        }

        /** The middle of a stay, where its label is looked up. */
        fun centre(stay: List<GpsSample>): GpsSample =
            GpsSample(stay.first().at, stay.map { it.lat }.average(), stay.map { it.lon }.average())
    }
}
