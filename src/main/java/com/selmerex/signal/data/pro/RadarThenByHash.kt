/*
 * Wraps another radar comparator and breaks its ties by hash, ascending.
 */
package com.selmerex.signal.data.pro

import com.selmerex.signal.pro.RadarPresence

/** Ties broken by hash ascending. */
internal class RadarThenByHash(
    private val previous: Comparator<RadarPresence>,
) : Comparator<RadarPresence> {
    override fun compare(a: RadarPresence, b: RadarPresence): Int {
        val base = previous.compare(a, b)
        // A nonzero result from the wrapped order is final; the hash only decides rows it treats
        // as equal.
        if (base != 0) return base
        return compareValues(a.hash, b.hash)
    }
}
