package com.selmerex.signal.domain

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/** Distances, grid cells and coordinate masking. */
object Geo {
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Size of a [cellKey] cell in degrees (about 110 m north-south). */
    private const val CELL_DEG = 0.001

    private val COORDS = Regex("""-?\d{1,3}\.\d{3,}\s*,\s*-?\d{1,3}\.\d{3,}""")

    /** Great-circle distance in metres. */
    fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** The grid cell that holds the point, as "lat:lon" cell indexes. */
    fun cellKey(lat: Double, lon: Double): String =
        "${floor(lat / CELL_DEG).toLong()}:${floor(lon / CELL_DEG).toLong()}"

    /** Length of the path through the samples in order, in metres. */
    fun pathLengthM(path: List<GpsSample>): Double =
        path.zipWithNext { a, b -> meters(a.lat, a.lon, b.lat, b.lon) }.sum()

    /** Largest distance between any two samples, in metres. */
    fun spanM(path: List<GpsSample>): Double {
        var best = 0.0
        for (i in path.indices) for (j in i + 1 until path.size) {
            best = maxOf(best, meters(path[i].lat, path[i].lon, path[j].lat, path[j].lon))
        }
        return best
    }

    /** In [demo] (privacy) mode, replaces every "lat, lon" pair in [text] with a mask. */
    fun redactCoordsIn(text: String, demo: Boolean): String =
        if (!demo) text else COORDS.replace(text, "[location hidden]")

}
