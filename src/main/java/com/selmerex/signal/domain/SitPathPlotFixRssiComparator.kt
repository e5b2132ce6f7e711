package com.selmerex.signal.domain

/** Orders GPS samples by RSSI; samples without a measured RSSI sort lowest. */

class SitPathPlotFixRssiComparator : Comparator<GpsSample> {
override fun compare(a: GpsSample, b: GpsSample): Int {
    // Zero and unmeasured readings become Int.MIN_VALUE, so they tie among themselves and sort
    // lowest.
    return compareValues(
        a.rssi.let { r -> if (r != 0 && Rssi.measured(r)) r else Int.MIN_VALUE },
        b.rssi.let { r -> if (r != 0 && Rssi.measured(r)) r else Int.MIN_VALUE }
    )
}
}
