package com.selmerex.signal.ui

import com.selmerex.signal.domain.Sighting

internal class AlertTimeDescendingComparator(private val alertAt: Map<out String, *>) : Comparator<Sighting> {
    override fun compare(a: Sighting?, b: Sighting?): Int {
        // Larger mapped value sorts first; keys missing from the map count as 0L.
        val aVal = alertAt[a!!.key] as Long? ?: 0L; val bVal = alertAt[b!!.key] as Long? ?: 0L; return compareValues(bVal, aVal)
    }
}
