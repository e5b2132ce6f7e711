package com.selmerex.signal.domain

/** Breaks ties of [previous] by the dots' labels. */

class SitPathPlotDotThenLabelComparator(private val previous: Comparator<SitPathPlot.Dot>) : Comparator<SitPathPlot.Dot> {
override fun compare(a: SitPathPlot.Dot, b: SitPathPlot.Dot): Int {
    val compare = previous.compare(a, b)
    // Labels decide only on a tie, so previous always keeps priority.
    if (compare == 0)
        return compareValues(a.label, b.label)
    return compare
}
}
