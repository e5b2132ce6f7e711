package com.selmerex.signal.domain

/** Orders path-plot dots by [SitPathPlot.Dot.extraAttention], highest first. */

class SitPathPlotDotAttentionComparator<T> : Comparator<Any?> {
override fun compare(o: Any?, o1: Any?): Int {
    // Swapping o1 and o gives descending order; a non-Dot element throws ClassCastException.
    return compareValues((o1 as SitPathPlot.Dot).extraAttention, (o as SitPathPlot.Dot).extraAttention)
}
}
