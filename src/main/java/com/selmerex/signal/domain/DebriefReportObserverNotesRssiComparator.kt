/*
 * Orders sighting and note pairs by the sighting's rssi, descending, and ignores the note string
 * entirely.
 */
package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

public class DebriefReportObserverNotesRssiComparator : Comparator<Pair<Sighting, String>> {
    override fun compare(a: Pair<Sighting, String>, b: Pair<Sighting, String>): Int = compareValues(b.first.rssi, a.first.rssi)
}
