/*
 * Sorts sightings by descending rssi; ties keep their order under a stable sort.
 */
package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

public class DebriefReportWhereYouWereRssiComparator : Comparator<Sighting> {
    override fun compare(a: Sighting, b: Sighting): Int = compareValues(b.rssi, a.rssi)
}
