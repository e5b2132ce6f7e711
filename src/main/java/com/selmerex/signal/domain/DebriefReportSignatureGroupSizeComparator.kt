package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

/**
 * Largest group first, by the size of each Pair's Sighting list.
 */
public class DebriefReportSignatureGroupSizeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(((b as Pair<*,*>).second as List<Sighting>).size, ((a as Pair<*,*>).second as List<Sighting>).size)
}
