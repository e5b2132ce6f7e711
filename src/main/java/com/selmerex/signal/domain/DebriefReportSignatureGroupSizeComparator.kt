/*
 * Orders fleet groups by list size, largest first; the fleet itself plays no part.
 */
package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

public class DebriefReportSignatureGroupSizeComparator : Comparator<Pair<Fleet, List<Sighting>>> {
    override fun compare(a: Pair<Fleet, List<Sighting>>, b: Pair<Fleet, List<Sighting>>): Int = compareValues(b.second.size, a.second.size)
}
