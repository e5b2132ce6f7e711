package com.selmerex.signal.domain

/**
 * Pure math for mapping signal strength onto the radar disc: stronger signals
 * plot closer to the centre, scaled by the zoom factor.
 */
object RadarPlot {
    /** Signal strength (dBm) at or above which a target plots nearest the centre. */
    private const val NEAR_DBM = -30

    /** Smallest radius fraction, used for the strongest signals. */
    private const val MIN_FRACTION = 0.12f

    const val MIN_ZOOM = 1f
    const val MAX_ZOOM = 4f

    /** Zoom factor clamped to the supported range. */
    fun clampZoom(zoom: Float): Float = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)

    /**
     * Screen radius (px) for [rssi] within a disc of [maxRadius], scaled by the
     * clamped [zoom].
     */
    fun radius(rssi: Int, maxRadius: Float, zoom: Float = MIN_ZOOM): Float {
        // -30 dBm or stronger gives n=0 (fraction 0.12); -100 or weaker gives 1; -65 gives 0.5,
        // fraction 0.56.
        val n = ((NEAR_DBM - rssi) / 70f).coerceIn(0f, 1f)
        val fraction = MIN_FRACTION + n * (1f - MIN_FRACTION)
        return maxRadius * fraction * clampZoom(zoom)
    }

    /**
     * Zoom above 1 can push weak targets past the edge; half a pixel of slack is allowed.
     */
    fun onDisc(rssi: Int, maxRadius: Float, zoom: Float): Boolean =
        radius(rssi, maxRadius, zoom) <= maxRadius + 0.5f
}
