package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

/**
 * Arguments are swapped, so stronger RSSI sorts first: -40 before -70.
 */
public class DebriefReportAlertRadiosRssiComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Sighting).rssi, (a as Sighting).rssi)
}
