package com.selmerex.signal.ui

import com.selmerex.signal.domain.Sighting

/** Orders by first-seen time, earliest first. */
internal class FirstSeenComparator : Comparator<Sighting> {
    /**
     * Equal first-seen times return 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Sighting, b: Sighting): Int =
        compareValues(a.firstSeen, b.firstSeen)
}
