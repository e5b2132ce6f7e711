package com.selmerex.signal.ui

import com.selmerex.signal.domain.Sighting

/**
 * Orders sightings by lastSeen, newest first; a null argument throws NullPointerException.
 */
internal class LastSeenDescendingComparator : Comparator<Sighting> {
    override fun compare(a: Sighting?, b: Sighting?): Int = compareValues(b!!.lastSeen, a!!.lastSeen)
}
