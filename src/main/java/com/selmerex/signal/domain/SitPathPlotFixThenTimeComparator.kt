package com.selmerex.signal.domain

/** Breaks ties of [previous] by the samples' timestamps. */

class SitPathPlotFixThenTimeComparator<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
override fun compare(o: Any?, o1: Any?): Int {
    val compare = previous.compare(o, o1)
    // On equal RSSI, the smaller at value sorts first, fixing order.
    if (compare == 0) return compareValues((o as GpsSample).at, (o1 as GpsSample).at)
    return compare
}
}
