package com.selmerex.signal.domain

import kotlin.comparisons.compareValues

public class DebriefReportWhereYouWereRssiComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Sighting).rssi, (a as Sighting).rssi)
}
