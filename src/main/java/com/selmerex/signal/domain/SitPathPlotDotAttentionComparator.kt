package com.selmerex.signal.domain

/** Orders path-plot dots by [SitPathPlot.Dot.extraAttention], highest first. */

class SitPathPlotDotAttentionComparator : Comparator<SitPathPlot.Dot> {
override fun compare(a: SitPathPlot.Dot, b: SitPathPlot.Dot): Int {
    // Swapping b and a gives descending order.
    return compareValues(b.extraAttention, a.extraAttention)
}
}
