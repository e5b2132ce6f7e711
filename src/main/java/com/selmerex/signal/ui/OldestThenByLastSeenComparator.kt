package com.selmerex.signal.ui

import com.selmerex.signal.domain.Sighting

internal class OldestThenByLastSeenComparator(val primary: Comparator<Sighting>) : Comparator<Sighting> {
    override fun compare(a: Sighting?, b: Sighting?): Int {
        val previousCompare = primary.compare(a, b)
        // On a tie from the wrapped comparator, the most recently seen sighting comes first.
        return if (previousCompare != 0) previousCompare else compareValues(b!!.lastSeen, a!!.lastSeen)
    }
}
