/*
 * Chains an ascending-mac tie-break onto the given comparator: its nonzero result wins, and only
 * zero falls through to mac.
 */
package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

public class DebriefReportObserverNotesMacComparator(
    private val previous: Comparator<Pair<Sighting, String>>
) : Comparator<Pair<Sighting, String>> {
    override fun compare(a: Pair<Sighting, String>, b: Pair<Sighting, String>): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.first.mac, b.first.mac)
}
