package com.selmerex.signal.domain

/** Breaks ties of [previous] by the dots' labels. */

class SitPathPlotDotThenLabelComparator<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
override fun compare(o: Any?, o1: Any?): Int {
    val compare = previous.compare(o, o1)
    // Labels decide only on a tie, so previous always keeps priority.
    if (compare == 0)
        return compareValues((o as SitPathPlot.Dot).label, (o1 as SitPathPlot.Dot).label)
    return compare
}
}
