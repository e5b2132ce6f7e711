package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

public class DebriefReportObserverNotesMacComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    /**
     * The MAC tie-break, ascending, applies only when previous returns 0.
     */
    override fun compare(a: T, b: T): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(((a as Pair<*,*>).first as Sighting).mac, ((b as Pair<*,*>).first as Sighting).mac)
}
