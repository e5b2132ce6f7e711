package com.selmerex.signal.domain

import kotlin.math.cos
import kotlin.math.max

/**
 * Places the radios of a sit on the operator's path: each radio is a [Dot] at its loudest
 * located hear, and [Frame] maps latitude/longitude into a 0..1 square for drawing.
 */
object SitPathPlot {

    /** A radio on the path map; a larger [extraAttention] draws it on top and lists it first. */
    data class Dot(
        val key: String,
        val label: String,
        val lat: Double,
        val lon: Double,
        val rssi: Int,
        /** 2 for a radio the user alerts on, 1 for a signature match, 0 otherwise. */
        val extraAttention: Int,
    )

    /**
     * One dot per radio that has a located hear, ordered by attention (highest first), then label.
     * [labels] (radio key → nickname) replace the radio's own name.
     */
    fun dotsFrom(devices: List<Sighting>, labels: Map<String, String>, alertKeys: Set<String>): List<Dot> =
        devices.mapNotNull { s ->
            val fix = loudestFix(s.gpsTrail) ?: return@mapNotNull null
            val attention = when {
                s.key in alertKeys -> 2
                s.fleetIds.isNotEmpty() -> 1
                else -> 0
            }
            Dot(s.key, labels[s.key] ?: s.name.ifBlank { s.mac }, fix.lat, fix.lon, fix.rssi, attention)
        }
            .sortedWith(SitPathPlotDotLabelComparator())
            .sortedWith(SitPathPlotDotThenLabelComparator(SitPathPlotDotAttentionComparator()))

    /** The sample with the strongest measured RSSI, the latest among equals; null for an empty trail. */
    fun loudestFix(trail: List<GpsSample>): GpsSample? =
        trail.maxWithOrNull(SitPathPlotFixThenTimeComparator(SitPathPlotFixRssiComparator()))

    /**
     * A square frame around the given points with a 10% margin, east-west scaled by the latitude
     * so distances keep their proportions; a single point sits in the middle.
     */
    class Frame(lats: List<Double>, lons: List<Double>) {
        private val midLat = if (lats.isEmpty()) 0.0 else (lats.min() + lats.max()) / 2
        private val midLon = if (lons.isEmpty()) 0.0 else (lons.min() + lons.max()) / 2
        private val kx = cos(Math.toRadians(midLat)).coerceAtLeast(0.01)
        // Half the side of the square in degrees of latitude, floored so one point still has a frame.
        private val half = max(
            if (lats.isEmpty()) 0.0 else (lats.max() - lats.min()) / 2,
            if (lons.isEmpty()) 0.0 else (lons.max() - lons.min()) / 2 * kx,
        ).coerceAtLeast(0.0005) * 1.1

        /** 0 at the west edge, 1 at the east edge. */
        fun x(lon: Double): Float = (0.5 + (lon - midLon) * kx / (2 * half)).toFloat()

        /** 0 at the south edge, 1 at the north edge. */
        fun y(lat: Double): Float = (0.5 + (lat - midLat) / (2 * half)).toFloat()

        val north: Double get() = midLat + half
        val south: Double get() = midLat - half
        val west: Double get() = midLon - half / kx
        val east: Double get() = midLon + half / kx

        companion object {
            fun of(path: List<GpsSample>, dots: List<Dot> = emptyList()) =
                Frame(path.map { it.lat } + dots.map { it.lat }, path.map { it.lon } + dots.map { it.lon })
        }
    }
}
