package com.selmerex.signal.domain

/** Orders path-plot dots by their label. */

class SitPathPlotDotLabelComparator<T> : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        // Ascending label order; a non-Dot element throws ClassCastException here.
        return compareValues((o as SitPathPlot.Dot).label, (o1 as SitPathPlot.Dot).label)
    }
}
