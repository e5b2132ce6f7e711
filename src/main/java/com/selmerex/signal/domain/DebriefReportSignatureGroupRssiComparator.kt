/*
 * Ranks sightings by rssi, highest first, by comparing b before a.
 */
package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

public class DebriefReportSignatureGroupRssiComparator : Comparator<Sighting> {
    override fun compare(a: Sighting, b: Sighting): Int = compareValues(b.rssi, a.rssi)
}
