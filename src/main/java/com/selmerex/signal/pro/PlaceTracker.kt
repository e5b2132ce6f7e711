/*
 * Turns time-stamped location fixes into Arrived and Left events. A fix seeds a candidate, which
 * becomes the active visit once a fix within stayM metres of it comes at least minStayMs later; an
 * active visit ends on a fix beyond stayM or after a silence longer than GAP_MS.
 */
package com.selmerex.signal.pro

import com.selmerex.signal.domain.Geo

class PlaceTracker(
    private val stayM: Double = 40.0,
    private val minStayMs: Long = 10_000L,
) {

    private var active: PlaceVisit? = null
    private var candidate = false
    private var candidateLat = 0.0
    private var candidateLon = 0.0
    private var candidateAt = 0L
    private var lastFixAt = 0L

    fun onFix(lat: Double, lon: Double, at: Long): List<PlaceEvent> {
        val out = ArrayList<PlaceEvent>(2)
        val current = active
        if (current != null) {
            // The gap counts from the last fix inside the visit: with lastFixAt 100_000, a fix at
            // 700_001 gives 600_001, which exceeds GAP_MS.
            val gap = at - lastFixAt > GAP_MS
            val moved = Geo.meters(current.lat, current.lon, lat, lon) > stayM
            if (gap || moved) {
                // The visit ends at its last fix that was still inside it, not at the fix that
                // triggered the departure.
                out += PlaceEvent.Left(current.copy(leftAt = lastFixAt))
                active = null
                startCandidate(lat, lon, at)
            } else {
                lastFixAt = at
            }
            return out
        }

        if (!candidate) {
            startCandidate(lat, lon, at)
            return out
        }
        if (at - candidateAt > GAP_MS) {
            startCandidate(lat, lon, at)
            return out
        }
        if (Geo.meters(candidateLat, candidateLon, lat, lon) > stayM) {
            startCandidate(lat, lon, at)
            return out
        }
        if (at - candidateAt >= minStayMs) {
            // Arrival is backdated to the candidate's first fix: with candidateAt 0, a fix at
            // 12_000 within 40 m gives arrivedAt 0.
            val visit = PlaceVisit(
                placeKey = Geo.cellKey(candidateLat, candidateLon),
                lat = candidateLat,
                lon = candidateLon,
                arrivedAt = candidateAt,
                leftAt = null,
            )
            active = visit
            lastFixAt = at
            candidate = false
            out += PlaceEvent.Arrived(visit)
        }
        return out
    }

    private fun startCandidate(lat: Double, lon: Double, at: Long) {
        candidateLat = lat
        candidateLon = lon
        candidateAt = at
        candidate = true
    }

    private companion object {
        const val GAP_MS = 10 * 60 * 1000L
    }
}
