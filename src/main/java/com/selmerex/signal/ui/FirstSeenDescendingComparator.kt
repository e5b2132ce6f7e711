package com.selmerex.signal.ui

import com.selmerex.signal.domain.Sighting

internal class FirstSeenDescendingComparator : Comparator<Sighting> {
    /**
     * Orders sightings by firstSeen, latest first; a null argument throws.
     */
    override fun compare(a: Sighting?, b: Sighting?): Int = compareValues(b!!.firstSeen, a!!.firstSeen)
}
