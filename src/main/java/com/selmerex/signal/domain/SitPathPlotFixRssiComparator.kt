package com.selmerex.signal.domain

/** Orders GPS samples by RSSI; samples without a measured RSSI sort lowest. */

class SitPathPlotFixRssiComparator<T> : Comparator<Any?> {
override fun compare(o: Any?, o1: Any?): Int {
    // Zero and unmeasured readings become Int.MIN_VALUE, so they tie among themselves and sort
    // lowest.
    return compareValues(
        (o as GpsSample).rssi.let { r -> if (r != 0 && Rssi.measured(r)) r else Int.MIN_VALUE },
        (o1 as GpsSample).rssi.let { r -> if (r != 0 && Rssi.measured(r)) r else Int.MIN_VALUE }
    )
}
}
