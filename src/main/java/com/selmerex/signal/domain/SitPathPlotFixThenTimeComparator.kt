package com.selmerex.signal.domain

/** Breaks ties of [previous] by the samples' timestamps. */

class SitPathPlotFixThenTimeComparator(private val previous: Comparator<GpsSample>) : Comparator<GpsSample> {
override fun compare(a: GpsSample, b: GpsSample): Int {
    val compare = previous.compare(a, b)
    // On equal RSSI, the smaller at value sorts first, fixing order.
    if (compare == 0) return compareValues(a.at, b.at)
    return compare
}
}
