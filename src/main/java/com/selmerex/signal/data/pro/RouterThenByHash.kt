/*
 * Wraps a router comparator, breaking its ties by ascending hash.
 */
package com.selmerex.signal.data.pro

/** Ties broken by hash ascending. */
internal class RouterThenByHash(
    private val previous: Comparator<RouterPresence>,
) : Comparator<RouterPresence> {
    override fun compare(a: RouterPresence, b: RouterPresence): Int {
        val base = previous.compare(a, b)
        // Hash decides only when the wrapped order reports a tie.
        if (base != 0) return base
        return compareValues(a.hash, b.hash)
    }
}
