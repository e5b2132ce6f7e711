package com.selmerex.signal.domain

/** Orders path-plot dots by their label. */

class SitPathPlotDotLabelComparator : Comparator<SitPathPlot.Dot> {
    override fun compare(a: SitPathPlot.Dot, b: SitPathPlot.Dot): Int {
        // Ascending label order.
        return compareValues(a.label, b.label)
    }
}
