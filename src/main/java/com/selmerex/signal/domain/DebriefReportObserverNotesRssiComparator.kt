package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

/**
 * Strongest RSSI of each Pair's first Sighting sorts first.
 */
public class DebriefReportObserverNotesRssiComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(((b as Pair<*,*>).first as Sighting).rssi, ((a as Pair<*,*>).first as Sighting).rssi)
}
